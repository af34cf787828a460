/*
 * Stand-in for com.firebase:firebase-jobdispatcher's JobService, which no registry here serves.
 * Like the library's, it runs a job when started with ACTION_EXECUTE (tag in the extra "tag", the
 * other extras as the job's extras) and stops once onStartJob returns false or jobFinished is
 * called.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            JobParameters job = new JobParameters() {
                @Override
                public String getTag() {
                    return extras.getString("tag");
                }

                @Override
                public Bundle getExtras() {
                    return extras;
                }
            };
            if (onStartJob(job)) {
                return START_NOT_STICKY;
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
