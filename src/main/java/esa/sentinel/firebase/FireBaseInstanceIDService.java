/*
 * Logs each new Firebase messaging registration token at error level after the base class handles
 * it.
 */
package esa.sentinel.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FireBaseInstanceIDService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		Log.e("NEW_TOKEN",s);
	}
}
