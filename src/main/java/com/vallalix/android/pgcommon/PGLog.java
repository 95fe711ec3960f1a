/*
 * Sends plain and formatted messages to logcat at info level, and failures with their stack trace
 * at warn level.
 */
package com.vallalix.android.pgcommon;

import android.util.Log;

/**
 * The library's logging, written to android.util.Log.
 */
public class PGLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logf(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void logx(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }
}
