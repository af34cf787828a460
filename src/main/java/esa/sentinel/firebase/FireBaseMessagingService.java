/*
 * Receives Firebase Cloud Messaging messages, logs their notification and data parts, and shows
 * each one as a notification that opens HomeActivity. When the data map is not empty, its "id"
 * value is also sent in-process as a local broadcast with action "esa.sentinel.notify_tracking",
 * under the extra "message". The LocalBroadcastManager is obtained in onCreate and used by
 * showNotification; the service lifecycle runs onCreate before any message arrives. New
 * registration tokens are logged as well.
 */
package esa.sentinel.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import esa.sentinel.R;
import esa.sentinel.ui.activities.HomeActivity;

import java.util.Map;

/**
 * FCM Message related class
 */

@SuppressWarnings("ALL")
public class FireBaseMessagingService extends FirebaseMessagingService{
	private LocalBroadcastManager localBroadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();
		// initialize the local broadcast provider
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// A data-only message has no notification part; its title and body are then null, and its
		// data still reaches showNotification.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		String title = notification != null ? notification.getTitle() : null;
		String body = notification != null ? notification.getBody() : null;
		Log.d("MyFirebaseMsgService", "Notification Message TITLE: " + title);
		Log.d("MyFirebaseMsgService", "Notification Message BODY: " + body);
		Log.d("MyFirebaseMsgService", "Notification Message DATA: " + remoteMessage.getData().toString());

		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
		// The data payload is only logged when the map is not empty.
		if (remoteMessage.getData().size() > 0) { //if there is data
			Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
			if (remoteMessage.getNotification() != null) { //if there is a notification
				Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
			}
		}

		// Reached for every message; without a notification part, the title and body passed here
		// are null.
		showNotification(title,body,remoteMessage.getData() );
	}


	private void showNotification(String title, String body, Map<String, String> messageDatas){
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP removes activities above an existing HomeActivity in the task instead of
		// stacking another one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,  PendingIntent.FLAG_ONE_SHOT);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

		Resources res = this.getResources();
		Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_notification_small);

		notificationBuilder.setLargeIcon(icon);
		notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(body);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(soundUri);
		notificationBuilder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is always 0, so each new message replaces the previous message notification
		// instead of adding another.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

		if(!messageDatas.isEmpty()){
			// A data map without an "id" key still sends the broadcast, with a null "message"
			// extra.
			String mobile_tracking_id = messageDatas.get("id");
			Intent notificationIntent = new Intent("esa.sentinel.notify_tracking");
			notificationIntent.putExtra("message",mobile_tracking_id);
			localBroadcastManager.sendBroadcast(notificationIntent);
		}
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		Log.e("NEW_TOKEN",s);
	}
}
