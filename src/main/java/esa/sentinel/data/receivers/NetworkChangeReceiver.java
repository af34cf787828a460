/*
 * Forwards each broadcast it receives as an in-process "NetworkStateChanged" local broadcast,
 * without reading anything from the incoming intent.
 */
package esa.sentinel.data.receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent){

		Intent notificationIntent = new Intent("NetworkStateChanged");
		LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);

	}
}
