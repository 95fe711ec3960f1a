package com.vallalix.android.pgcommon;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Robolectric's activity manager knows no process memory; this one answers with what a test sets
 * (robolectric.properties registers it for every test, so all share one configuration).
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	public static Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		// Every pid gets the same shared MemoryInfo, so one test's setting covers any pid; an
		// empty pid array gives an empty result.
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		java.util.Arrays.fill(infos, memoryInfo);
		return infos;
	}
}
