/*
 * Lets statistics code reuse the feedback package's network-type names rather than keep its own
 * table, so both always agree.
 */
package com.talletia.statistics.sdk.util;

import com.talletia.feedback.sdk.ClientInfoReader;

public class Constants {
	/** Names a TelephonyManager.NETWORK_TYPE_* value as the feedback SDK's ClientInfoReader does. */
	public static String networkTypeAsString(int networkType) {
		return ClientInfoReader.getNetWorkType(networkType);
	}
}
