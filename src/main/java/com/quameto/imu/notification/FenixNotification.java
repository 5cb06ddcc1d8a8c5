/*
 * Pairs an Android Notification with the integer id it is to be posted under, so both can be
 * handed to NotificationManager.notify together.
 */
package com.quameto.imu.notification;

import android.app.Notification;

public class FenixNotification {

	private int notificationId;

	private Notification notification;

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}
}
