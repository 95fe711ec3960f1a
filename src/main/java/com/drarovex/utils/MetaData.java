/*
 * Reads the manifest's application meta-data through the activity VerdeActivity last stored, so
 * VerdeActivity.onCreate must have run first; when the manifest has no meta-data, an empty Bundle
 * is returned instead of null.
 */
package com.drarovex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drarovex.activity.VerdeActivity;

/**
 * The application's meta-data from its manifest.
 */
public class MetaData {
	public static Bundle getMetaData() {
		Context context = VerdeActivity.getActivity();
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null ? new Bundle() : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
