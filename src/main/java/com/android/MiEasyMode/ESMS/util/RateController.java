/*
 * Keeps a list of recent send times behind a static instance that init creates. Each init starts a
 * new, empty list, so no earlier sends are counted.
 */
package com.android.MiEasyMode.ESMS.util;

import android.content.Context;

import java.util.LinkedList;

/**
 * The sending-rate state: the times (ms) of the messages sent recently, oldest first. init starts
 * it empty.
 */
public class RateController {
    private static RateController sInstance;

    private final Context mContext;
    private final LinkedList<Long> mSentTimes = new LinkedList<Long>();

    private RateController(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new RateController(context.getApplicationContext());
    }
}
