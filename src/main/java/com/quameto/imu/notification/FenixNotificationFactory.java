/*
 * Builds Android notifications from the Bundle of a push message, with a fixed id for each
 * NotificationType. createNotification sets up the shared ImageLoader and then hands off to a
 * builder for that type. Both builders use getBaseNotificationBuilder, which maps Bundle keys to
 * the title, text, subtext, ticker and a large icon that is loaded synchronously. The
 * Extraordinary path also saves the promotion id to SharedPreferences before it builds.
 */
package com.quameto.imu.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.plugin.gcm.PushHandlerActivity;

public class FenixNotificationFactory {

	/**
	 * Scheduled notifications always get id 1 and Extraordinary ones id 2.
	 */
	private static final int NORMAL_NOTIFICATION_ID = 1;
	private static final int SPECIAL_NOTIFICATION_ID = 2;

	/**
	 * The system property "imu.host.url" overrides the built-in default host.
	 */
	private static final String HOST_URL = System.getProperty("imu.host.url", "http://203.0.113.69:8080");

	private static final String CONTEXT = "";

	private static final String HOST_PREFIX = HOST_URL + CONTEXT;

	private static final String NOTIFICATION_TICKER = "ticker";

	private static final String NOTIFICATION_SUBTEXT = "line_content";

	private static final String NOTIFICATION_TEXT = "line_title";

	private static final String NOTIFICATION_TITLE = "title";

	private static final String NOTIFICATION_LARGE_ICON_URL = "logo_url";
	
	/**
	 * One loader instance is shared by every call and is set up in createNotification.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	public static FenixNotification createNotification(Context context,
			NotificationType notificationType, Bundle data) {
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).build();

		// This runs on every call, before getBaseNotificationBuilder calls loadImageSync on the
		// same loader.
		imageLoader.init(config);
		
		FenixNotification notification = null;

		// Both enum values have a case, so a non-null type never returns null; a null type makes
		// the switch throw NullPointerException.
		switch (notificationType) {
		case Scheduled:
			notification = createScheduledNotification(context, data);
			break;
		case Extraordinary:
			notification = createExtraordinaryNotification(context, data);
			break;
		}
		return notification;
	}

	private static FenixNotification createScheduledNotification(
			Context context, Bundle extra) {
		FenixNotification notification = new FenixNotification();
		notification.setNotificationId(NORMAL_NOTIFICATION_ID);
		Intent notificationIntent = new Intent(context,
				PushHandlerActivity.class);
		// Both paths use request code 0 with the same target activity, so FLAG_UPDATE_CURRENT
		// updates one shared PendingIntent instead of creating a second one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = getBaseNotificationBuilder(
				context, extra);
		mBuilder.setContentIntent(contentIntent);
		notification.setNotification(mBuilder.build());
		return notification;
	}

	private static FenixNotification createExtraordinaryNotification(
			Context context, Bundle extra) {
		FenixNotification notification = new FenixNotification();
		notification.setNotificationId(SPECIAL_NOTIFICATION_ID);
		Intent notificationIntent = new Intent(context,
				PushHandlerActivity.class);
		// If "promotion_id" is missing, getString returns null and that null is what gets stored.
		savePromotionId(context, extra);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = getBaseNotificationBuilder(
				context, extra);
		mBuilder.setContentIntent(contentIntent);
		notification.setNotification(mBuilder.build());
		return notification;
	}

	private static void savePromotionId(Context context, Bundle extra) {
		SharedPreferences settings = context.getSharedPreferences("BRIDGE",
				Context.MODE_PRIVATE);
		// apply() commits the change to memory at once and writes it to disk in the background.
		settings.edit()
				.putString("promotionId", extra.getString("promotion_id"))
				.apply();

	}

	private static NotificationCompat.Builder getBaseNotificationBuilder(
			Context context, Bundle extra) {

		// The large icon is loaded synchronously, so this call blocks the caller until the image
		// load ends.
		return new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setAutoCancel(true)
				.setOnlyAlertOnce(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(extra.getString(NOTIFICATION_TITLE))
				.setContentText(extra.getString(NOTIFICATION_TEXT))
				.setSubText(extra.getString(NOTIFICATION_SUBTEXT))
				.setTicker(extra.getString(NOTIFICATION_TICKER))
				.setLargeIcon(
						imageLoader.loadImageSync(getAbsoluteUrl(extra.getString(NOTIFICATION_LARGE_ICON_URL))));
	}

	private static String getAbsoluteUrl(String notificationIconUrl) {
		String absoluteUrl = null;
		if (notificationIconUrl != null) {
			if (notificationIconUrl.startsWith("http")) {
				absoluteUrl = notificationIconUrl;
			} else {
				absoluteUrl = HOST_PREFIX + notificationIconUrl;
			}
		}
		return absoluteUrl;
	}

	public enum NotificationType {
		Scheduled, Extraordinary;
	}
}
