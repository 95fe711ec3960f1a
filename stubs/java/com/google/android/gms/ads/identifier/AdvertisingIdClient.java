package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id: a random id made once per process, with ad
 * tracking not limited.
 */
public class AdvertisingIdClient {
	private static Info sInfo;

	/**
	 * Calls on the main thread work here, unlike Play services.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) {
		if (sInfo == null) {
			sInfo = new Info(UUID.randomUUID().toString(), false);
		}
		return sInfo;
	}

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}
}
