/*
 * Keeps a single static instance that records the screen orientation from the resources at init
 * and updates it whenever onConfigurationChanged reports a different value, logging each change.
 * init must run before getInstance returns anything, and each call to init replaces the instance.
 */
package com.android.MiEasyMode.ESMS.layout;

import android.content.Context;
import android.content.res.Configuration;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * The current screen orientation, taken from the configuration at init and kept up to date by
 * onConfigurationChanged.
 */
public class LayoutManager {
    private static final String TAG = "LayoutManager";

    private static LayoutManager sInstance;

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    private int mOrientation;

    private LayoutManager(Context context) {
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public static void init(Context context) {
        sInstance = new LayoutManager(context);
        AppLog.i(TAG, "orientation=" + sInstance.mOrientation);
    }

    /** Null until init has run. */
    public static LayoutManager getInstance() {
        return sInstance;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only a change of orientation is stored and logged; other configuration changes pass
        // through untouched.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            AppLog.i(TAG, "orientation changed to " + mOrientation);
        }
    }
}
