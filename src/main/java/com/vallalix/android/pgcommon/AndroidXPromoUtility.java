/*
 * Checks for and starts other applications by package name, using the context that ContextHolder
 * holds, which must be set before either call.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Cross-promotion: finds and launches other applications.
 */
public class AndroidXPromoUtility {
    private static final String LOG_TAG = "AndroidXPromoUtility";

    public static boolean isApplicationInstalled(String packageName) {
        try {
            // Flags 0 only asks whether the package exists; a missing package throws
            // NameNotFoundException, which becomes false.
            ContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launch activity in a new task; logs when it has none.
     */
    public static void launchApplication(String packageName) {
        Context context = ContextHolder.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            PGLog.logf(LOG_TAG, "No launch activity for %s", packageName);
            return;
        }
        // The held context may not be an Activity, and starting an activity from a non-Activity
        // context needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
