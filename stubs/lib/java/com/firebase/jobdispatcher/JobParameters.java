/*
 * Stand-in for com.firebase:firebase-jobdispatcher's JobParameters, which no registry here serves:
 * the job's tag and extras as handed to JobService.onStartJob.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
