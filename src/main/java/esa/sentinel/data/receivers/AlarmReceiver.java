/*
 * Turns an alarm broadcast carrying a marshalled notification-settings item into a visible
 * notification. onReceive reads the item from the "settings_item" extra and picks a message text
 * from the item's location name. For one location it also picks a custom sound. It then posts a
 * notification whose tap opens HomeActivity with the same item passed back. The item id serves as
 * both notification id and pending-intent request code, so a repeat alarm for the same item
 * replaces its earlier notification.
 */
package esa.sentinel.data.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import esa.sentinel.R;
import esa.sentinel.util.ParcelUtils;
import esa.sentinel.ui.activities.HomeActivity;
import esa.sentinel.ui.models.NotificationSettingsItem;

import java.util.Date;
import java.util.Objects;

public class AlarmReceiver extends WakefulBroadcastReceiver {
	
	private static final String logTag = AlarmReceiver.class.getSimpleName();
	/**
	 * Static and true, so every displayed notification is logged with the item's visibility start
	 * next to the current system time.
	 */
	private static boolean debugLogging = true;
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		// Extras are required here; an intent without them throws at this point instead of being
		// ignored.
		Objects.requireNonNull(bundle);
		
		if (bundle.containsKey("settings_item")) {
			
			NotificationSettingsItem item = ParcelUtils.unmarshall(bundle.getByteArray("settings_item"), NotificationSettingsItem.CREATOR);
			
			// If unmarshall returns null, no notification is posted, but the wake lock is still
			// released below.
			if (item != null) {
				
				// use the item id as notification id
				int notificationId = (int) item.getId();
				// Stays empty when the location name matches none of the branches below, so such a
				// notification carries no text.
				String notificationMessage = "";
				
				// Default notification sound; only the "Santa" branch replaces it with a bundled
				// raw resource.
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				
				// Names are compared ignoring case, so "userlocation" selects the same text as
				// "UserLocation".
				if (item.getLocationName().equalsIgnoreCase("UserLocation")) {
					notificationMessage = context.getResources().getString(R.string.notification_msg_visibility_user, item.getSpacecraftName());
				} else if (item.getLocationName().equalsIgnoreCase("Maspalomas")
						|| item.getLocationName().equalsIgnoreCase("Matera")
						|| item.getLocationName().equalsIgnoreCase("Svalbard")
						|| item.getLocationName().equalsIgnoreCase("Inuvik")) {
					// The four station names share one string with the location as second
					// argument, e.g. "Matera" is formatted as (spacecraft name, "Matera").
					notificationMessage = context.getResources().getString(R.string.notification_msg_visibility_gs, item.getSpacecraftName(), item.getLocationName());
				} else if (item.getLocationName().equalsIgnoreCase("CustomLocation")) {
					notificationMessage = context.getResources().getString(R.string.notification_msg_visibility_custom, item.getSpacecraftName());
				} else if (item.getLocationName().equalsIgnoreCase("Santa")) {
					notificationMessage = "A famous character is now orbiting Earth. Ho, Ho, Ho!";
					// set sound uri
					soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.custom_old_phone_01);
				}
				
				if (debugLogging) {
					String log = "DISPLAY NOTIFICATION " + item.getSpacecraftName() + " " + item.getLocationName()
							+ " msg: " + notificationMessage
							+ "\ntimeItem: " + (new Date(item.getVisibilityStart())).toString()
							+ "\ntimeSystem: " + (new Date()).toString();
					
					Log.i(logTag, log);
				}
				
				Intent notificationIntent = new Intent(context, HomeActivity.class);
				notificationIntent.putExtra("section_id", 0);
				// The marshalled item rides along so HomeActivity receives the tapped item
				// together with section 0.
				notificationIntent.putExtra("settings_item", ParcelUtils.marshall(item));
								
				// Using the item id as request code gives each item its own PendingIntent;
				// FLAG_UPDATE_CURRENT puts the latest extras into it when the same item fires
				// again.
				PendingIntent turnOffNotifications = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setLargeIcon(icon);
				builder.setSmallIcon(R.drawable.ic_notification_small);
				builder.setContentTitle(context.getResources().getString(R.string.app_name));
				builder.setTicker(notificationMessage);
				builder.setContentText(notificationMessage);
				builder.setSound(soundUri);
				builder.setContentIntent(turnOffNotifications);
				builder.setAutoCancel(true);
				builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under the item id replaces a notification still showing for the same
				// item instead of stacking a second one.
				notificationManager.notify(notificationId, builder.build());
				
			}
			
		}
		
		// Release the wake lock held for this intent
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
		
	}
	
}
