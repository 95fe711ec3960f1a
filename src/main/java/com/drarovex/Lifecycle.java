package com.drarovex;

/**
 * The state of the game's activity, kept up to date by VerdeActivity.
 */
public class Lifecycle {
	/**
	 * volatile so a value the activity writes is seen at once by reads on any other thread.
	 */
	private static volatile boolean sNativeApplicationStarted = false;
	private static volatile boolean sInBackground = false;

	public static boolean isNativeApplicationStarted() {
		return sNativeApplicationStarted;
	}

	public static void setNativeApplicationStarted(boolean started) {
		sNativeApplicationStarted = started;
	}

	public static boolean isInBackground() {
		return sInBackground;
	}

	public static void setInBackground(boolean inBackground) {
		sInBackground = inBackground;
	}
}
