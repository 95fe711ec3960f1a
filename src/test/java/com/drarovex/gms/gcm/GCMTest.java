/*
 * Tests push registration and push delivery. Registration needs the Play services package. Its id
 * is stored in the GCMManager shared preferences together with the app's versionCode, and reported
 * to the engine as nativeRegistrationId. A push broadcast is passed by GCMBroadcastReceiver to
 * GCMIntentService, which the test then runs directly. Depending on Lifecycle's background flag,
 * the message reaches the engine as JSON or becomes a notification through Notifications.
 */
package com.drarovex.gms.gcm;

import static com.drarovex.TestSupport.engine;
import static com.drarovex.TestSupport.installPackage;
import static com.drarovex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drarovex.TestSupport;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.notifications.Notifications;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registration finishes on another thread, so this waits for the first engine entry and
	 * returns the newest one.
	 */
	private String registered() throws Exception {
		waitFor(() -> engine().size() > 0);
		return engine().get(engine().size() - 1);
	}

	@Test
	public void registrationStoresAndReportsTheId() throws Exception {
		installPackage("com.google.android.gms");
		TestSupport.start();
		assertTrue(new GCMManager().register());
		String line = registered();
		// Only the prefix is checked here because the id is generated; the full line is then
		// matched against the stored id.
		assertTrue(line, line.startsWith("nativeRegistrationId(APA91"));
		SharedPreferences prefs = app.getSharedPreferences("GCMManager", Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", null);
		assertEquals("nativeRegistrationId(" + id + ")", line);

		// the stored id is reported at once, with no new registration
		assertTrue(new GCMManager().register());
		// The count is asserted straight after the call, with no waiting, so the stored id must
		// have been reported synchronously.
		assertEquals(2, engine().size());
		assertEquals(line, engine().get(1));

		// a new app version registers again
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
		// After the version bump the call returns without reporting yet; the new registration
		// arrives later as entry 2, and the stored version becomes 7.
		assertTrue(new GCMManager().register());
		assertEquals(2, engine().size());
		waitFor(() -> engine().size() == 3);
		assertEquals(line, engine().get(2));
		assertEquals(7, prefs.getInt("app_version", 0));
	}

	@Test
	public void registrationWithoutPlayServicesFailsWithTheErrorDialog() {
		TestSupport.start();
		// Without the Play services package, register returns false and shows the error dialog
		// before anything reaches the engine.
		assertFalse(new GCMManager().register());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(engine().isEmpty());
	}

	/** A c2dm broadcast, handed by the receiver to GCMIntentService, which then handles it. */
	private void receivePush() {
		new GCMManager();
		// Carries two aps fields (alert and sound), one custom field (level), and the keys from
		// and collapse_key, which the service leaves out.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("alert", "Your crops are ready").putExtra("sound", "bell").putExtra("level", "5")
				.putExtra("from", "12345").putExtra("collapse_key", "do_not_collapse"));
		// Idling delivers the broadcast; the service intent the receiver started can then be read
		// and checked for GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built here and handed the
		// same intent.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	@Test
	public void pushInTheForegroundGoesToTheEngine() throws Exception {
		// Setup creates and resumes the activity, so Lifecycle reports foreground.
		TestSupport.start();
		receivePush();
		String line = engine().get(0);
		assertTrue(line, line.startsWith("nativeMessageReceived("));
		// The argument of nativeMessageReceived is the JSON text between the parentheses: alert
		// and sound are nested under aps and level stays at the top, giving 2 top-level keys.
		JSONObject message = new JSONObject(line.substring("nativeMessageReceived(".length(), line.length() - 1));
		assertEquals(2, message.length()); // from and collapse_key dropped
		assertEquals("5", message.getString("level"));
		assertEquals("Your crops are ready", message.getJSONObject("aps").getString("alert"));
		assertEquals("bell", message.getJSONObject("aps").getString("sound"));
	}

	@Test
	public void pushInTheBackgroundPostsANotificationThatOpensTheGame() throws Exception {
		ActivityController<VerdeActivity> controller = TestSupport.start();
		// Pausing sets Lifecycle's background flag, which turns the push into a notification and
		// keeps it from the engine.
		controller.pause();
		receivePush();
		assertTrue(engine().isEmpty());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Your crops are ready", shadowOf(notification).getContentText());
		// The title is the app's label.
		assertEquals("Verde", shadowOf(notification).getContentTitle());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(VerdeActivity.class.getName(), open.getComponent().getClassName());
		// The payload extra carries the same JSON, still without from.
		JSONObject payload = new JSONObject(open.getStringExtra(Notifications.EXTRA_PAYLOAD));
		assertEquals("bell", payload.getJSONObject("aps").getString("sound"));
		assertFalse(payload.has("from"));
	}
}
