/*
 * Drives FenixNotificationFactory under Robolectric, posting each created notification through the
 * shadowed NotificationManager and checking what was actually posted. A local HTTP server, started
 * once per class, serves the logo image, and its address is published as imu.host.url before any
 * test builds a notification. The post helper holds the checks common to every message: title,
 * text, subtext, ticker, app icon, defaults, auto-cancel and a content intent aimed at
 * PushHandlerActivity. The individual tests then cover the notification id per type, the large
 * icon, the stored promotion id, and relative or missing logo URLs.
 */
package com.quameto.imu.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.plugin.gcm.PushHandlerActivity;
import com.quameto.imu.notification.FenixNotificationFactory.NotificationType;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenixNotificationFactoryTest {

	/**
	 * Base URL of the image server, shared by all tests; it is set once in startImageServer before
	 * any test method runs.
	 */
	private static String host;

	/** Serves a 3x2 PNG at every path, and is the host that relative logo URLs point at. */
	@BeforeClass
	public static void startImageServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] body = png.toByteArray();
		// Port 0 lets the OS pick a free port; the real port is read back after start to build
		// host.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("imu.host.url", host);
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private Bundle message(String logoUrl) {
		Bundle data = new Bundle();
		data.putString("title", "Sale");
		data.putString("line_title", "Half price");
		data.putString("line_content", "Today only");
		data.putString("ticker", "New offer");
		data.putString("logo_url", logoUrl);
		return data;
	}

	/** Creates the notification as the app does, posts it and returns what was posted. */
	private Notification post(NotificationType type, Bundle data, int expectedId) {
		// The factory's small icon is expected to equal the application icon, so a known drawable
		// is set first.
		app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
		FenixNotification created = FenixNotificationFactory.createNotification(app, type, data);
		assertEquals(expectedId, created.getNotificationId());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(created.getNotificationId(), created.getNotification());
		// Looking the notification up by expectedId proves it was posted under the id the factory
		// chose.
		Notification posted = shadowOf(manager).getNotification(expectedId);
		assertEquals("Sale", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Half price", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Today only", posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertEquals("New offer", posted.tickerText.toString());
		assertEquals(android.R.drawable.sym_def_app_icon, posted.getSmallIcon().getResId());
		assertEquals(Notification.DEFAULT_ALL, posted.defaults);
		assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(PushHandlerActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		return posted;
	}

	private static void assertLargeIcon(Notification posted) {
		Bitmap icon = posted.getLargeIcon().getBitmap();
		// 3 by 2 matches the PNG served by startImageServer, so the bitmap came from the
		// downloaded logo.
		assertEquals(3, icon.getWidth());
		assertEquals(2, icon.getHeight());
	}

	@Test
	public void scheduledMessageGivesNormalNotification() {
		Notification scheduled = post(NotificationType.Scheduled, message(host + "/logo.png"), 1);
		assertLargeIcon(scheduled);
		post(NotificationType.Extraordinary, message(null), 2);
		// Scheduled uses id 1 and Extraordinary uses id 2, so the later post leaves the first
		// notification's content intent uncanceled.
		assertFalse(shadowOf(scheduled.contentIntent).isCanceled());
	}

	@Test
	public void extraordinaryMessageGivesSpecialNotificationAndKeepsPromotionId() {
		Bundle data = message(host + "/logo.png");
		data.putString("promotion_id", "p-7");
		assertLargeIcon(post(NotificationType.Extraordinary, data, 2));
		assertEquals("p-7", app.getSharedPreferences("BRIDGE", Context.MODE_PRIVATE).getString("promotionId", null));

		// A second message without promotion_id must clear the stored key rather than keep p-7.
		post(NotificationType.Extraordinary, message(host + "/logo.png"), 2);
		assertFalse(app.getSharedPreferences("BRIDGE", Context.MODE_PRIVATE).contains("promotionId"));
	}

	@Test
	public void logoUrlIsResolvedAgainstHostAndMayBeMissing() {
		assertLargeIcon(post(NotificationType.Scheduled, message("/logos/a.png"), 1));
		// A null logo_url yields no large icon instead of a failure.
		assertNull(post(NotificationType.Scheduled, message(null), 1).getLargeIcon());
	}
}
