/*
 * Stores one Context in a static field, each setContext call replacing the one before.
 */
package com.talletia.statistics.sdk.module.metric;

import android.content.Context;

/**
 * Holds the application context that ZTEStatistics.init hands to the metric
 * module.
 */
public class MetricModule {
	private static Context appContext = null;

	public static void setContext(Context context) {
		appContext = context;
	}
}
