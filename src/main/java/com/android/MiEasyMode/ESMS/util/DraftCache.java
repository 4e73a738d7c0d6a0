/*
 * Queries the draft URI once, in the constructor run by init, and collects each draft's thread id
 * into a set. A null cursor leaves the set empty. The query runs on whichever thread calls init.
 */
package com.android.MiEasyMode.ESMS.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.android.MiEasyMode.Common.app.AppLog;

import java.util.HashSet;

/**
 * The ids of the threads that hold a draft (SMS or MMS), read from the messages provider when init
 * runs. With no provider the set stays empty.
 */
public class DraftCache {
    private static final String TAG = "DraftCache";

    private static DraftCache sInstance;

    private final Context mContext;
    private final HashSet<Long> mDraftThreadIds = new HashSet<Long>();

    private DraftCache(Context context) {
        mContext = context;
        // Only the thread id column is asked for, so it is read as column 0 below.
        Cursor c = context.getContentResolver().query(Telephony.MmsSms.CONTENT_DRAFT_URI,
                new String[] { Telephony.TextBasedSmsColumns.THREAD_ID }, null, null, null);
        if (c == null) {
            AppLog.w(TAG, "no messages provider, no drafts");
            return;
        }
        try {
            while (c.moveToNext()) {
                // The set keeps each id once, even for a thread with several drafts.
                mDraftThreadIds.add(c.getLong(0));
            }
        } finally {
            // The cursor is closed even if reading it throws.
            c.close();
        }
        AppLog.i(TAG, "threads with drafts: " + mDraftThreadIds);
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context.getApplicationContext());
    }
}
