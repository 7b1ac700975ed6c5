/*
 * Turns an alarm broadcast into a status-bar notification, taking its title, text and id from the
 * intent's extras. Tapping the notification reopens the AndroidNativeBridge activity on top of its
 * parent stack. Any failure is only printed, and no notification is shown.
 */
package com.android.features;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.android.AndroidNativeBridge;

public class AlarmReceiver extends BroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Log.d("AndroidNative", "AlarmReceiver onReceive");
			Intent resIntent = new Intent(context, AndroidNativeBridge.class);
			// CLEAR_TOP brings an existing AndroidNativeBridge instance forward instead of
			// stacking a new one above it.
			resIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(AndroidNativeBridge.class);
			stackBuilder.addNextIntent(resIntent);
			// Request code 0 and an identical intent make each call reuse one PendingIntent,
			// updated in place by FLAG_UPDATE_CURRENT.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// getExtras returns null when no extras were sent, so the next line throws and the
			// catch ends handling.
			Bundle extra = intent.getExtras();
			String message = extra.getString("alarm_message");
			String title = extra.getString("alarm_title");
			// A missing alarm_id reads as 0, and notifying with an id already in use replaces that
			// earlier notification.
			int id = extra.getInt("alarm_id");
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				    .setSmallIcon(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon)
				    .setContentTitle(title)
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				    .setAutoCancel(true)
				    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				    .setContentText(message);
			mBuilder.setContentIntent(resultPendingIntent);
			mNotificationManager.notify(id, mBuilder.build());

		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
