package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the context that the library's static entry points work with, and the last Activity
 * handed in, which a later non-Activity context does not replace.
 */
public class ContextHolder {
    private static volatile Context context;
    private static volatile Activity activity;

    public static void setContext(Context ctx) {
        context = ctx;
        // Only an Activity replaces activity, so after an Application context is set,
        // getActivity() still gives the last Activity.
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }
}
