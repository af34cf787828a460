/*
 * Stand-in for com.firebase:firebase-jobdispatcher's JobService, which no registry here serves.
 * Like the library's, it runs a job when started with ACTION_EXECUTE and stops once onStartJob
 * returns false.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            if (onStartJob(new JobParameters() { })) {
                return START_NOT_STICKY;
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This stub returns no binder, unlike the library's JobService, whose binder is how the
        // scheduler hands it jobs.
        return null;
    }
}
