/*
 * Writes verbose and error messages, optionally with a throwable, under one fixed tag.
 */
package com.talletia.statistics.sdk;

/**
 * The statistics SDK's log, under one tag.
 */
public class Log {
	private static final String TAG = "Statistics";

	public static void v(String msg) {
		android.util.Log.v(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		android.util.Log.e(TAG, msg, tr);
	}
}
