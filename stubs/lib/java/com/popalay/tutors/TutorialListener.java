/*
 * Stand-in for TutorialListener of Popalay's Tutors, which no registry here serves: the callbacks
 * of a Tutors overlay.
 */
package com.popalay.tutors;

public interface TutorialListener {

    /** The overlay was tapped on a step that is not the last. */
    void onNext();

    /** The overlay was tapped on the last step. */
    void onComplete();

    /** The close icon was tapped. */
    void onCompleteAll();
}
