package com.android.MiEasyMode.ESMS.data;

import android.content.Context;

import java.util.HashMap;

/**
 * The messaging screens' cache of contacts, keyed by phone number. init creates it empty; lookups
 * fill it.
 */
public class Contact {
    private static Context sContext;
    private static HashMap<String, Contact> sCache;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sCache = new HashMap<String, Contact>();
    }
}
