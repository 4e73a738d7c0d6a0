/*
 * Thin static wrappers that send the messages module's debug, error and warning lines to AppLog,
 * so callers pass only a tag and text.
 */
package com.android.MiEasyMode.ESMS;

import android.app.Activity;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * The messages module's logging, through AppLog.
 */
public class LogTag {
    public static void debug(String tag, String msg) {
        AppLog.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLog.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        AppLog.e(tag, msg, t);
    }

    /** Logs that a screen may show a conversation other than its recipients'. */
    public static void warnPossibleRecipientMismatch(String msg, Activity activity) {
        // The warning always goes under the fixed tag "ESMS:app", and the activity is printed
        // through its toString.
        AppLog.w("ESMS:app", "possible recipient mismatch in " + activity + ": " + msg);
    }
}
