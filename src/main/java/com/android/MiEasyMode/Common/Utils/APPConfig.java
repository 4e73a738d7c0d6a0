/*
 * Holds one global flag, set to false in the static initializer.
 */
package com.android.MiEasyMode.Common.Utils;

public class APPConfig {

	public static boolean APP_NOT_IN_THIRD_MARKET;

	static {
		APP_NOT_IN_THIRD_MARKET = false;
	}

}
