/*
 * Holds shared, mutable SDK defaults and the record kinds; RecordType maps each kind to the string
 * stored as a payload's type value.
 */
package com.talletia.statistics.sdk.comm;

public final class ConstantDefine {
	/**
	 * Ten minutes in seconds: 10 * 60 = 600.
	 */
	public static long interval = 10 * 60L;
	public static int maxUseTimes = 100;
	public static int MAX_EVENT_TIME = 100;
	public static String defualtUrl = "https://cloud.example/dcs/";
	public static String defualtIMEI = "999999999999999";

	public enum RecordType {
		LAUNCH("launch"), EVENT("event"), EXCEPTION("exception");
		private final String mTypeValue;

		RecordType(String typeValue) {
			mTypeValue = typeValue;
		}

		public String getTypeValue() {
			return mTypeValue;
		}
	}

}
