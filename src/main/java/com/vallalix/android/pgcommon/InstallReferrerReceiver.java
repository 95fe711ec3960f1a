package com.vallalix.android.pgcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the install referrer of the Play Store's com.android.vending.INSTALL_REFERRER broadcast,
 * which PGDJavaUtility.getReferrerUrl reads.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // UserPreferences is given the whole broadcast intent and stores the referrer from it.
        new UserPreferences(context).setReferrerUrl(intent);
    }
}
