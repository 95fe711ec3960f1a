package com.drarovex.gms.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.MetaData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * getInstance() returns the most recently constructed instance.
 */
public class GCMManager {
	static final String TAG = "GCMManager";

    private static final String PROPERTY_REGISTRATION_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static GCMManager sInstance ;
    
    private static final String METADATA_SENDER = "drarovex.gcm.sender";

	public GCMManager() {
		super();
		// Publishes this instance so GCMIntentService can forward foreground messages.
		sInstance = this;
	}
	
	public static GCMManager getInstance() {
		return sInstance;
	}
	
	/**
	 * Returns true whenever Play Services is available, even if registration is still pending. The
	 * id or error reaches native code later, through nativeRegistrationId or
	 * nativeRegistrationError.
	 */
	public boolean register() {
		Activity activity = VerdeActivity.getActivity();
		boolean googlePlayServicesAvailable = checkPlayServices(activity);
		if (googlePlayServicesAvailable) {
	        String regid = getRegistrationId(activity);
	
	        // An empty id means no id was stored, or it was stored under another version code.
	        // Either way, a new registration is started.
	        if (regid.isEmpty()) {
	        	registerInBackground(activity);
	        } else {
	        	nativeRegistrationId(regid);
	        }

	        return true;
		} else {
			return false;
		}
	}
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false, even after the recovery dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }    
    
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Lookup of the app's own package is not expected to fail, so the checked exception is
	        // wrapped rather than handled.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
    
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 */
	private void storeRegistrationId(Context context, String regid) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i(TAG, "Saving registration_id on app version: " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REGISTRATION_ID, regid);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit() writes synchronously. The caller here is the AsyncTask's background thread.
	    editor.commit();
	}    
    
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration ID is not available (outdated).
	 * If result is empty, the app needs to register.
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */	
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REGISTRATION_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, treat the stored registration ID
		// as missing.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}    
    
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground(Context context) {
		// success is written in doInBackground and read in onPostExecute. AsyncTask runs
		// onPostExecute after doInBackground returns.
		new AsyncTask<Context, Void, String>() {
			
			// one-off member-data access from both the main thread (onPostExecute)
			// and asynchronous thread (doInBackground); created for use in onPostExecute
			boolean success;
	
			@Override
			protected String doInBackground(Context... params) {
				String msg;
				try {
					Context context = params[0];
					String senderID = MetaData.getMetaData().getString(METADATA_SENDER);
					senderID = senderID.substring(1); // strip the leading marker character
					Log.i(TAG, "Registering with sender_id: " + senderID);
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// Blocks on the network, which is why registration runs off the main thread.
					String regid = gcm.register(senderID);
					msg = regid;
					success = true;
		
					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = ex.getMessage();
					success = false;
					Log.e(TAG, "Registration error: " + msg);
				}
				// On success this is the registration id. On IOException it is the exception
				// message.
				return msg;
			}
	
			@Override
			protected void onPostExecute(String msg) {
				if (success) {
					nativeRegistrationId(msg);
				} else {
					nativeRegistrationError(msg);
				}
			}
		}.execute(context);
	}
	
	/**
	 * The preferences file is named after the class's simple name. Renaming GCMManager would lose
	 * the stored id and version.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    return context.getSharedPreferences(
	    		GCMManager.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/* ---------- Native Methods ---------- */
	
	// gcm message received while the app is started and in the foreground
	public native void nativeMessageReceived(String message);
	
	// registration success with its accompanying id
	private native void nativeRegistrationId(String regId);
	
	// registration error with its accompanying msg
	private native void nativeRegistrationError(String msg);
}
