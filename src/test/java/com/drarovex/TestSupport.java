package com.drarovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the program as a phone does and reads what the engine stand-in was told. */
public class TestSupport {
	public static ActivityController<VerdeActivity> start() {
		// setup() runs create, start and resume, so the activity is in the foreground as after a
		// launch.
		return Robolectric.buildActivity(VerdeActivity.class).setup();
	}

	public static void installPackage(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Lets package lookups find the name; the tests use it to make Play services look
		// installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The engine's log lines: one per native call. */
	public static List<String> engine() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Runs the main looper until the condition holds, for work that other threads finish. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 tries 25 ms apart, about 5 s, before the last check fails with "timed out".
		for (int i = 0; i < 200; i++) {
			// Idling runs what other threads posted to the main looper, such as broadcasts and
			// callbacks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.call());
	}
}
