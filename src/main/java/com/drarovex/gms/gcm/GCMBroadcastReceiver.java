package com.drarovex.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages (com.google.android.c2dm.intent.RECEIVE) and hands the same intent on to
 * GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The received intent itself is sent on, so its action, category and extras reach
		// GCMIntentService unchanged.
		intent.setComponent(new ComponentName(context, GCMIntentService.class));
		context.startService(intent);
	}
}
