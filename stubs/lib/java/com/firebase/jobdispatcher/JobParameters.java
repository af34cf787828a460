/*
 * Stand-in for com.firebase:firebase-jobdispatcher's JobParameters, which no registry here serves:
 * the job handed to JobService.onStartJob. MyJobService reads none of its members.
 */
package com.firebase.jobdispatcher;

/**
 * This stub's JobParameters has no members, unlike the library's, which carries the job's tag and
 * extras.
 */
public interface JobParameters {
}
