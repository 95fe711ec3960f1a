package com.drarovex.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drarovex.Lifecycle;
import com.drarovex.notifications.Notifications;
import com.drarovex.ui.LocalNotification;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * onHandleIntent runs on a worker thread, one intent at a time.
 */
public class GCMIntentService extends IntentService {
	
	public static final String TAG = "GCMIntentService";
    
	public GCMIntentService() {
		super("GCMIntentService");
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // Intents with no extras and message types other than plain messages are ignored.
        if (extras != null && !extras.isEmpty()) {
            // Check message type
        	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
    			handleMessage(extras);
    		}
    	}
    }    	

	/**
	 * Called when a normal GCM message is received.
	 * If the app is started and in the foreground,
	 *  send the GCM back to the application for processing.
	 * Otherwise,
	 *  generate a notification to the user with the info of the GCM.
	 */
	private void handleMessage(Bundle extras) {
		
		// Stays null if JSON conversion fails. The null is then forwarded or set as the
		// notification payload.
		String message = null;
		try {
			message = convertBundleToJSONString(extras);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to convert to JSON bundle: " + extras.toString());
		}
		// Only a started native app in the foreground gets the JSON directly. Otherwise a local
		// notification is posted.
		if (Lifecycle.isNativeApplicationStarted() && !Lifecycle.isInBackground()) {
			Log.i(TAG, "Forwarding remote notification");
			GCMManager manager = GCMManager.getInstance();
			// Null when no GCMManager has been constructed in this process.
			if (manager != null) {
				manager.nativeMessageReceived(message);
			} else {
				Log.e(TAG, "Unexpected call to GCMIntentService::handleMessage");
			}
		} else {	
			Log.i(TAG, "Posting local notification");
			String alertText = extras.getString("alert");
			String soundName = extras.getString("sound");
			String iconPath = extras.getString("icon");
			String picturePath = extras.getString("picture");
			
			LocalNotification notification = new LocalNotification(this);
			notification.setPayload(message);
			notification.setAlertBody(alertText);
			notification.setSoundName(soundName);
			
			if (iconPath != null) {
				notification.setIconFromPath(iconPath);
			}
			
			if (picturePath != null) {
				notification.setPictureFromPath(picturePath);
			}
			
			Notifications.postLocalNotification(this, notification);			
		}
	}
	
	/**
	 * Puts "alert", "badge" and "sound" under "aps" and drops "from" and "collapse_key". All
	 * values become strings. For example, {alert=Hi, level=5, from=123} becomes
	 * {"level":"5","aps":{"alert":"Hi"}}.
	 */
	private String convertBundleToJSONString(Bundle extras) throws JSONException {
		JSONObject payload = new JSONObject();
		JSONObject apsDict = new JSONObject();
		Iterator<String> iter = extras.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// ignore generic keys that are added by default
			if (key.equals("from") || key.equals("collapse_key")) {
				continue;
			}
			String value = extras.get(key).toString();
			if (value != null) {
				if (key.equals("alert") || key.equals("badge") || key.equals("sound")) {
					apsDict.put(key, value);
					continue;
				}
				payload.put(key, value);
			}
		}
		payload.put("aps", apsDict);
		return payload.toString();
	}
	
}
