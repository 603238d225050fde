/*
 * Handles the broadcast sent when a notification posted by NotificationHelper is deleted. It reads
 * the notification id, takes the listener registered for it out of NotificationListeners and posts
 * onNotificationDismissed to a Handler. It removes the listener the same way NotificationActivity
 * does, so a listener receives whichever of the click or the dismissal arrives first, and never
 * both.
 */
package com.telsaro.services.plugins;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class NotificationDismissedReceiver extends BroadcastReceiver {

	private final static String EXTRA_KEY_NOTIFICATION_ID = "EXTRA_KEY_NOTIFICATION_ID";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives Integer.MIN_VALUE, which is then looked up as an ordinary id.
		final int notificationId = intent.getIntExtra(EXTRA_KEY_NOTIFICATION_ID, Integer.MIN_VALUE);
		final NotificationListener listener = NotificationListeners.getInstance().getListener(notificationId);
		if(listener == null) {
			Log.w(getClass().getSimpleName(), "No existe listener para esa notificación!");
		} else {
			NotificationListeners.getInstance().removeListener(notificationId);
			
			final Runnable notifRunnable = new Runnable() {
				
				@Override
				public void run() {
					listener.onNotificationDismissed();
				}
			};
			
			final Handler notificador = new Handler();
			// The callback runs after onReceive returns, on the looper of the thread that received
			// the broadcast.
			notificador.post(notifRunnable);
			
		}
	}

	static PendingIntent makePendingIntent(Context context, int notificationId) {
		final Intent intent = new Intent(context, NotificationDismissedReceiver.class);
		// A timestamped action makes each intent distinct, so a new pending intent carries its own
		// id extra.
		intent.setAction("NotificationDismissedReceiver_" + System.currentTimeMillis());
		intent.putExtra(EXTRA_KEY_NOTIFICATION_ID, notificationId);
		// The notification id is also the request code, matching the content intent built in
		// NotificationActivity.
		return PendingIntent.getBroadcast(context, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}
}
