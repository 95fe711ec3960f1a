/*
 * Builds and posts a system notification for a LocalNotification, giving each post its own id from
 * a shared counter so that successive posts do not replace one another. On API 26 and up it first
 * creates one channel named with the app's label. The label is also the title and the alert body
 * is the text. Tapping the notification opens VerdeActivity carrying the payload.
 */
package com.drarovex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.ui.LocalNotification;

/**
 * Posts local notifications. Tapping one opens VerdeActivity with the notification's payload as the
 * string extra EXTRA_PAYLOAD, which the engine reads through PGDJavaUtility.getLaunchIntentStringExtra.
 */
public class Notifications {
	public static final String EXTRA_PAYLOAD = "payload";
	private static final String CHANNEL_ID = "drarovex";
	/**
	 * Shared by all callers, so it is read and bumped only under the class lock; the first post
	 * gets id 1, the next gets 2.
	 */
	private static int sNextId = 1;

	public static void postLocalNotification(Context context, LocalNotification notification) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int id;
		synchronized (Notifications.class) {
			id = sNextId++;
		}
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

		Notification.Builder builder;
		// From API 26 a notification must name a channel, so the channel is created before the
		// builder refers to it.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent intent = new Intent(context, VerdeActivity.class).putExtra(EXTRA_PAYLOAD, notification.getPayload());
		// The id doubles as the PendingIntent request code, so each notification keeps its own
		// intent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the payload of earlier
		// notifications.
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(notification.getAlertBody())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		if (notification.getIcon() != null) {
			builder.setLargeIcon(notification.getIcon());
		}
		if (notification.getPicture() != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(notification.getPicture()));
		}
		// Any sound name turns on the device's default sound; the name itself is not used.
		if (notification.getSoundName() != null) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		manager.notify(id, builder.build());
	}
}
