/*
 * Holds process-wide mutable settings and device details that ZTEStatistics fills once during
 * init, guarded by initialized; other statistics code reads these fields directly.
 */
package com.talletia.statistics.sdk;

import com.talletia.statistics.sdk.comm.ConstantDefine;

public class GlobalInfo {
	// application flag
	public static boolean bCrypt = false;
	public static boolean initialized = false;
	public static String apiKey = null;
	public static String market = null;
	public static long criterion = 0;
	public static String version;
	public static String currentCarrier;
	public static String carrier;
	public static int networkType;
	public static String userEmail;
	public static String userPhone;
	public static String imei;
	/**
	 * Starts at the default endpoint; setCloudUrl replaces it.
	 */
	public static String URL_BASE = ConstantDefine.defualtUrl;

	public static final java.lang.String ZTEStatistics_API_VERSION = "statistics V1.0.0";

}
