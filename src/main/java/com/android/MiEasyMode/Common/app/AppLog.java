/*
 * Wraps each android.util.Log call in a check of the static enabled field. While it is true, the
 * call goes to Log and Log's return value comes back. While it is false, nothing is written, the
 * int methods return 0 and isLoggable returns false.
 */
package com.android.MiEasyMode.Common.app;

import android.util.Log;

/**
 * Same as android.util.Log, but all output can be switched off by a flag.
 */
public final class AppLog {
    /**
     * Private constructor, since only the static members are meant to be used.
     */
    private AppLog() {
    }

    private static boolean enabled = true;

    /**
     * Same numbers as the Log priority constants, so these levels can be passed straight to
     * isLoggable.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    public static int v(String tag, String msg) {
        return !enabled ? 0: Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return !enabled ? 0: Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return !enabled ? 0: Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return !enabled ? 0: Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return !enabled ? 0: Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return !enabled ? 0: Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return !enabled ? 0: Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return !enabled ? 0: Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return !enabled ? 0: Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return !enabled ? 0: Log.e(tag, msg, tr);
    }

    /**
     * Only the form with a Throwable is offered here.
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        return !enabled ? 0: Log.wtf(tag, msg, tr);
    }

    /**
     * Gives false while output is switched off, so callers that check it first skip building
     * messages.
     */
    public static boolean isLoggable(String tag, int level) {
        return !enabled ? false: Log.isLoggable(tag, level);
    }
}
