/*
 * Writes info-level messages under one fixed tag.
 */
package com.talletia.feedback.sdk;

import android.util.Log;

/**
 * The feedback SDK's log, under one tag.
 */
public class LogHelper {
    private static final String TAG = "FeedbackSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
