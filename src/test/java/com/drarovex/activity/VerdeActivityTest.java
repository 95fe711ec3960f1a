/*
 * Drives VerdeActivity through create, resume, pause and resume again under Robolectric. It checks
 * the static state the activity leaves behind: its handle in both VerdeActivity and ContextHolder,
 * its drawing container and the Lifecycle flags.
 */
package com.drarovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.drarovex.Lifecycle;
import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VerdeActivityTest {
	@Test
	public void startsLoadsTheEngineHandsOnItsContextAndTracksItsLifecycle() {
		ActivityController<VerdeActivity> controller = Robolectric.buildActivity(VerdeActivity.class).setup();
		VerdeActivity activity = controller.get();

		assertSame(activity, VerdeActivity.getActivity());
		assertSame(activity, ContextHolder.getActivity());
		assertTrue(activity.primaryContainer() instanceof FrameLayout);
		assertTrue(Lifecycle.isNativeApplicationStarted());
		assertFalse(Lifecycle.isInBackground());

		// the engine library is loaded: its native methods answer
		PGDHttpServiceBridge.notifyResponsesAvailable();
		// Each native call appears as a log line under the tag engine, so the first line names
		// this call.
		assertEquals("notifyResponsesAvailable()", ShadowLog.getLogsForTag("engine").get(0).msg);

		// Pause and resume must flip the background flag both ways: onPause sets it and onResume
		// clears it.
		controller.pause();
		assertTrue(Lifecycle.isInBackground());
		controller.resume();
		assertFalse(Lifecycle.isInBackground());
	}
}
