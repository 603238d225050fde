/*
 * Posts a notification from settings collected by MessageNotificationBuilder. That builder checks
 * the required fields and copies them into a private NotificationHelper, whose show() does the
 * posting. One notification id links the listener registry, the tap intent to
 * NotificationActivity, the delete intent to NotificationDismissedReceiver and
 * NotificationManager. Reusing an id replaces both the earlier notification and its listener.
 */
package com.telsaro.services.plugins;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    private int largeIconDrawable;
    private int smallIconDrawable;
    private Context context;
    private Uri soundUri;
    private String title;
    private String text;
    private NotificationListener listener;
    private int notificationId;
    private String targetActivityClassName;
    private String channelId;

    private NotificationHelper() {
	}
	
	private void show() {
		
		// The listener is registered before posting, so it is already in place when a tap or
		// dismissal arrives. Without a listener, both handlers only log a warning.
		if(listener != null) {
			NotificationListeners.getInstance().setListener(notificationId, listener);
		}
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and up the channel is looked up first. A channel that already exists is
			// used as it is; otherwise one is created with channelId as both its id and its name,
			// at default importance.
			NotificationChannel channel = nm.getNotificationChannel(channelId);
			if (channel == null) {
				channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
				nm.createNotificationChannel(channel);
			}
			builder = new NotificationCompat.Builder(context, channelId);
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		
		PendingIntent pi = NotificationActivity.makePendingIntent(context, notificationId, title, text, targetActivityClassName);
		builder.setContentIntent(pi);
		builder.setDeleteIntent(NotificationDismissedReceiver.makePendingIntent(context, notificationId));
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(smallIconDrawable);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconDrawable));
        builder.setAutoCancel(true);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        builder.setStyle(bigText);
        // A null URI falls back to the default notification ringtone. Otherwise the given URI
        // plays on the notification stream.
        if (soundUri == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
        }
		builder.setLights(Color.BLUE, 500, 500);
		// The pattern alternates between wait and vibrate, starting with a wait: 500 ms off, 500
		// ms on, 500 ms off.
		builder.setVibrate(new long[] {500, 500, 500});

		Notification notification = builder.build();
		// Posting under an id that is already showing replaces that notification.
		nm.notify(notificationId, notification);
	}
	
	public static class MessageNotificationBuilder {

        private Uri soundUri;
        private Context context;
        private String title;
        private String text;
        /**
         * These are boxed so that null can mean "not set", which show() rejects.
         */
        private Integer largeIconDrawable;
        private Integer smallIconDrawable;
        private Class<?> targetActivity;
        private int notificationId;
        private NotificationListener listener;
        private String channelId;
		
		/**
		 * A null context fails here at once. channelId is stored without any check.
		 */
		public MessageNotificationBuilder(Context context, int notificationId, String channelId) {
			if(context == null) {
				throw new NullPointerException("El contexto es null");
			}
			this.context = context;
			this.notificationId = notificationId;
			this.channelId = channelId;
		}
		
		public MessageNotificationBuilder setTitle(String title) {
            // A null argument becomes "", which passes the check in show(). Only a builder on
            // which setTitle was never called fails there; the same holds for setText.
            if(title == null) title = "";
			this.title = title;
			return this;
		}
		
		public MessageNotificationBuilder setText(String text) {
            if(text == null) text = "";
			this.text = text;
			return this;
		}
		
		public MessageNotificationBuilder setSmallIconResourceId(int rid) {
			this.smallIconDrawable = rid;
			return this;
		}
		
		public MessageNotificationBuilder setLargeIconResourceId(int rid) {
			this.largeIconDrawable = rid;
			return this;
		}
		
		public MessageNotificationBuilder setTargetActivity(Class<? extends Activity> activity) {
			this.targetActivity = activity;
			return this;
		}
		
		public MessageNotificationBuilder setListener(NotificationListener listener) {
			this.listener = listener;
			return this;
		}

        public MessageNotificationBuilder setSoundUri(Uri soundUri) {
            this.soundUri = soundUri;
            return this;
        }

		/**
		 * Checks run in the order title, text, small icon, large icon, and the first missing value
		 * throws IllegalStateException before anything is posted. The target activity, listener
		 * and sound are optional.
		 */
		public void show() {
			if(title == null) {
				throw new IllegalStateException("No se ha establecido un título.");
			}
			if(text == null) {
				throw new IllegalStateException("No se ha establecido un texto.");
			}
			if(smallIconDrawable == null) {
				throw new IllegalStateException("No se ha establecido el id del drawable pequeño.");
			}
			if(largeIconDrawable == null) {
				throw new IllegalStateException("No se ha establecido el id del drawable grande.");
			}
			NotificationHelper helper = new NotificationHelper();
			helper.context = context;
			helper.largeIconDrawable = largeIconDrawable;
			helper.notificationId = notificationId;
			helper.smallIconDrawable = smallIconDrawable;
			// La actividad destino es opcional: NotificationActivity admite un nombre null
			helper.targetActivityClassName = targetActivity == null ? null : targetActivity.getName();
			helper.text = text;
			helper.title = title;
            helper.channelId = channelId;
			helper.listener = listener;
            helper.soundUri = soundUri;
			// Every call builds a fresh helper, so calling show() again posts again under the same
			// id and replaces the notification.
			helper.show();
		}
	}
}
