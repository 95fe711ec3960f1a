/*
 * Robolectric tests of the static PGDJavaUtility helpers, each run after the game activity has
 * been started. They cover device identifiers, the install referrer, launch intent extras,
 * launching other apps, the signing certificate hash, memory and build facts, two-way save-file
 * sync, and email, share and clipboard actions. Results produced in the background are awaited
 * with TestSupport.waitFor, and main-thread work is run by idling the Robolectric looper.
 */
package com.vallalix.android.pgcommon;

import static com.drarovex.TestSupport.installPackage;
import static com.drarovex.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.drarovex.TestSupport;
import com.drarovex.activity.VerdeActivity;

import java.io.File;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PGDJavaUtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void identifiersComeFromTheDevice() throws Exception {
		TestSupport.start();
		// Polls until the advertising-id lookup reports tracking enabled, which the
		// AdvertisingIdClient stub gives because it never limits ad tracking.
		waitFor(PGDJavaUtility::isAdvertisingIdTrackingEnabled);
		JSONObject ids = new JSONObject(PGDJavaUtility.getIdentifiersJSON());
		String udid = PGDJavaUtility.getUDID();
		assertEquals(udid, ids.getString("orig_udid"));
		assertEquals(udid, PGDJavaUtility.getUDID());
		assertTrue(ids.getString("asid").length() > 0);
		// In this Robolectric setup ANDROID_ID is unset, so the JSON omits the key and
		// getHardwareUDID gives an id starting ff01 that stays the same between calls.
		assertFalse(ids.has("android_id"));
		String fake = PGDJavaUtility.getHardwareUDID();
		assertTrue(fake.startsWith("ff01"));
		assertEquals(fake, PGDJavaUtility.getHardwareUDID());

		// Once ANDROID_ID is set, it is reported as is, its SHA-1 in hex goes under android_odin,
		// and it becomes the hardware UDID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be815");
		ids = new JSONObject(PGDJavaUtility.getIdentifiersJSON());
		assertEquals("3f2a9c41d07be815", ids.getString("android_id"));
		assertEquals(hex(MessageDigest.getInstance("SHA-1").digest("3f2a9c41d07be815".getBytes())), ids.getString("android_odin"));
		assertEquals("3f2a9c41d07be815", PGDJavaUtility.getHardwareUDID());
	}

	/**
	 * Gives two lower-case hex digits per byte; %02x formats a negative byte as unsigned, so
	 * (byte) 0xc1 gives c1 rather than a sign-extended value.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void theInstallReferrerIsStoredAndRead() {
		TestSupport.start();
		// The INSTALL_REFERRER broadcast is aimed at this package only, and idling the main looper
		// delivers it before the referrer is read back.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=promo"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=promo", PGDJavaUtility.getReferrerUrl());
	}

	@Test
	public void launchIntentExtrasAreReadAndDropped() {
		Robolectric.buildActivity(VerdeActivity.class, new Intent(app, VerdeActivity.class).putExtra("payload", "{\"gift\":1}")).setup();
		assertEquals("{\"gift\":1}", PGDJavaUtility.getLaunchIntentStringExtra("payload"));
		// Removal changes what later reads see, so the same key then gives null.
		PGDJavaUtility.removeLaunchIntentExtra("payload");
		assertNull(PGDJavaUtility.getLaunchIntentStringExtra("payload"));
	}

	@Test
	public void crossPromotionFindsAndLaunchesInstalledApplications() {
		TestSupport.start();
		installPackage("com.drarovex.other");
		ComponentName main = new ComponentName("com.drarovex.other", "com.drarovex.other.Main");
		// The other package gets a MAIN/LAUNCHER activity, so its launch intent resolves to Main.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		assertTrue(PGDJavaUtility.isApplicationInstalled("com.drarovex.other"));
		PGDJavaUtility.launchApplication("com.drarovex.other");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		// The activity is started from the application, so FLAG_ACTIVITY_NEW_TASK has to be set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		assertFalse(PGDJavaUtility.isApplicationInstalled("com.drarovex.missing"));
		PGDJavaUtility.launchApplication("com.drarovex.missing");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theBinarySignatureIsTheCertificatesSha1() throws Exception {
		TestSupport.start();
		// Package info without signatures gives unknown; once one certificate is added, the result
		// is the lower-case hex SHA-1 of its bytes.
		assertEquals("unknown", PGDJavaUtility.getBinarySignature());
		byte[] certificate = { 0x30, 0x0a, 0x55, (byte) 0xc1 };
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };
		assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(certificate)), PGDJavaUtility.getBinarySignature());
	}

	@Test
	public void deviceFactsAreReported() throws Exception {
		TestSupport.start();
		// ShadowProcessMemory hands back this one MemoryInfo for every pid; with other Pss fields
		// left at 0, 2048 + 1024 gives totalPss 3072.
		ShadowProcessMemory.memoryInfo.dalvikPss = 2048;
		ShadowProcessMemory.memoryInfo.nativePss = 1024;
		JSONObject memory = new JSONObject(PGDJavaUtility.getMemoryInfoJson());
		assertEquals(13, memory.length());
		assertEquals(2048, memory.getInt("dalvikPss"));
		assertEquals(3072, memory.getInt("totalPss"));
		assertEquals(Build.DEVICE, PGDJavaUtility.getBuildDevice());
		// The two reads match because Robolectric's clock does not move between them unless the
		// test advances it.
		assertEquals(SystemClock.elapsedRealtime(), PGDJavaUtility.elapsedRealtime());
	}

	@Test
	public void syncFilesCopiesTheNewerFileEachWay() throws Exception {
		TestSupport.start();
		// XGameSync exists both under internal files and on external storage; both.sav has an
		// older local copy (1.0e12 ms) and a newer shared one (1.1e12 ms).
		File local = new File(app.getFilesDir(), "XGameSync");
		File shared = new File(Environment.getExternalStorageDirectory(), "XGameSync");
		FileUtils.writeStringToFile(new File(local, "mine.sav"), "local", "UTF-8");
		FileUtils.writeStringToFile(new File(local, "both.sav"), "old", "UTF-8");
		FileUtils.writeStringToFile(new File(shared, "both.sav"), "new", "UTF-8");
		new File(local, "both.sav").setLastModified(1000000000000L);
		new File(shared, "both.sav").setLastModified(1100000000000L);

		// Sync finishes in the background, so the test polls until the local-only file is copied
		// out and the newer shared both.sav has replaced the local one.
		PGDJavaUtility.syncFiles();
		waitFor(() -> new File(shared, "mine.sav").exists()
				&& "new".equals(FileUtils.readFileToString(new File(local, "both.sav"), "UTF-8")));
		assertEquals("local", FileUtils.readFileToString(new File(shared, "mine.sav"), "UTF-8"));
	}

	@Test
	public void sharingStartsSendIntentsAndFillsTheClipboard() throws Exception {
		VerdeActivity activity = TestSupport.start().get();
		// Newline-separated addresses become the EXTRA_EMAIL array.
		PGDJavaUtility.openDraftEmail("a@example.com\nb@example.com", null, null, "Hi", "Come play");
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "a@example.com", "b@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Come play", email.getStringExtra(Intent.EXTRA_TEXT));

		File shot = new File(app.getFilesDir(), "shot.png");
		FileUtils.writeStringToFile(shot, "png", "UTF-8");
		PGDJavaUtility.openShareView("Look", "My farm", shot.getPath(), "image/png");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The file is copied into a tmp folder on external storage, and that copy's file Uri is
		// the one sent.
		File copy = new File(new File(Environment.getExternalStorageDirectory(), "tmp"), "shot.png");
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("png", FileUtils.readFileToString(copy, "UTF-8"));

		PGDJavaUtility.copyTextToClipBoard("VERDE-CODE");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("VERDE-CODE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Text copied. Use 'Paste' to add it to your messages!", ShadowToast.getTextOfLatestToast());
	}
}
