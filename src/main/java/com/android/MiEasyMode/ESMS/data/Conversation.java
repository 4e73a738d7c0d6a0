package com.android.MiEasyMode.ESMS.data;

import android.content.Context;

import java.util.HashMap;

/**
 * The messaging screens' cache of conversations, keyed by thread id. init creates it empty; thread
 * loads fill it.
 */
public class Conversation {
    private static Context sContext;
    private static HashMap<Long, Conversation> sCache;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sCache = new HashMap<Long, Conversation>();
    }
}
