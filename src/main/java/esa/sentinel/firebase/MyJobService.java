/*
 * A scheduled JobDispatcher job that only logs; returning false means it finishes at once and is
 * not retried when stopped.
 */
package esa.sentinel.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Firebase Dispatcher to handle scheduled services
 */

public class MyJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters job) {
		Log.d("MyJobService", "Performing long running task in scheduled job");

		return false;
	}


	@Override
	public boolean onStopJob(JobParameters job) {
		return false;
	}
}
