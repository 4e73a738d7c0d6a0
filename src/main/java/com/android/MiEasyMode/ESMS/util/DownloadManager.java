/*
 * Reads the MMS auto-retrieve setting once, when init builds the static instance, and logs it. The
 * value is fixed for that instance's life.
 */
package com.android.MiEasyMode.ESMS.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * Whether MMS are fetched as soon as they arrive, as set by the auto-retrieve preference
 * (R.xml.esms_preferences) when init runs.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /** Key of the CheckBoxPreference in esms_preferences.xml. */
    private static final String PREF_KEY_MMS_AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";

    private static DownloadManager sInstance;

    private final Context mContext;
    private final boolean mAutoDownload;

    private DownloadManager(Context context) {
        mContext = context;
        // A preference never saved counts as true, so auto-retrieval is on until the user turns it
        // off.
        mAutoDownload = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_MMS_AUTO_RETRIEVAL, true);
        AppLog.i(TAG, "auto-retrieve MMS: " + mAutoDownload);
    }

    public static void init(Context context) {
        // The application context keeps the static instance from holding an activity. Each call
        // builds a new instance and so reads the preference again.
        sInstance = new DownloadManager(context.getApplicationContext());
    }
}
