/*
 * Drives a push message from broadcast to screen: push() sends the receive intent addressed to the
 * app's package, checks that it started GcmIntentService under a held wake lock, runs
 * onHandleIntent by hand and returns the notification posted with id 0. The tests then read what
 * that notification shows and what was kept under "pushMessage" in the "mobappcreator_store"
 * preferences. They also check that MainActivity, opened through the notification's PendingIntent,
 * toasts the kept message once and removes it.
 */
package com.rallalia.mobappcreator.GCM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * JUnit makes a new instance for each test, so these two fields are read afresh every time,
	 * from the same preferences file the app writes.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);

	/** Sends a push through the app's manifest receiver and runs the service it starts. */
	Notification push(String type, String message) {
		// An intent filter must list every category of the intent, so adding the app's package as
		// category limits the match to receivers declaring it; a null type leaves message_type out
		// entirely.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		if (type != null) gcm.putExtra("message_type", type);
		gcm.putExtra("message", message);
		app.sendOrderedBroadcast(gcm, null);
		// Lets the receiver run before the started service is read; without it
		// getNextStartedService could still be empty.
		Start.settle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		GcmIntentService s = Robolectric.buildService(GcmIntentService.class, started).create().get();
		s.onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void pushBecomesNotificationOpeningMainActivityWhichShowsItOnce() {
		Notification n = push(null, "Hoy 2x1 en cafés");
		assertEquals("Hoy 2x1 en cafés", prefs.getString("pushMessage", null));
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hoy 2x1 en cafés", n.extras.getString(Notification.EXTRA_TEXT));
		// The saved intent is the one the notification's PendingIntent wraps, so launching it
		// below is what a tap on the notification would open.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

		Start.launch(open, MainActivity.class);
		assertTrue(ShadowToast.showedToast("Hoy 2x1 en cafés"));
		assertFalse(prefs.contains("pushMessage"));
		ShadowToast.reset();
		// The same intent launched again must show no toast, because the first launch removed the
		// key.
		Start.launch(open, MainActivity.class);
		assertFalse(ShadowToast.showedToast("Hoy 2x1 en cafés"));
	}

	@Test
	public void eachMessageTypeHasItsNotificationAndOnlyAMessageIsKept() {
		assertTrue(push("send_error", "x").extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
		assertTrue(push("deleted_messages", "x").extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
		assertFalse(prefs.contains("pushMessage"));
		// Only the "gcm" type, like a missing type in the first test, keeps the message text for
		// MainActivity.
		assertEquals("Nueva carta", push("gcm", "Nueva carta").extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Nueva carta", prefs.getString("pushMessage", null));
	}
}
