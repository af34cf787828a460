/*
 * Stand-in for TutorsBuilder of Popalay's Tutors, which no registry here serves. Only the members
 * the tab fragments call; a resource id left at 0 means Tutors' default.
 */
package com.popalay.tutors;

import android.os.Bundle;

public class TutorsBuilder {

    private final Bundle args = new Bundle();
    private boolean cancelable = true;

    public TutorsBuilder textColorRes(int res) {
        args.putInt(Tutors.TEXT_COLOR, res);
        return this;
    }

    public TutorsBuilder shadowColorRes(int res) {
        args.putInt(Tutors.SHADOW_COLOR, res);
        return this;
    }

    public TutorsBuilder textSizeRes(int res) {
        args.putInt(Tutors.TEXT_SIZE, res);
        return this;
    }

    public TutorsBuilder completeIconRes(int res) {
        args.putInt(Tutors.COMPLETE_ICON, res);
        return this;
    }

    public TutorsBuilder spacingRes(int res) {
        args.putInt(Tutors.SPACING, res);
        return this;
    }

    public TutorsBuilder lineWidthRes(int res) {
        args.putInt(Tutors.LINE_WIDTH, res);
        return this;
    }

    public TutorsBuilder cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public Tutors build() {
        Tutors tutors = new Tutors();
        tutors.setArguments(new Bundle(args));
        tutors.setCancelable(cancelable);
        return tutors;
    }
}
