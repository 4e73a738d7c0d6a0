package com.talletia.statistics.sdk.util;

import android.telephony.TelephonyManager;

public class Constants {
	/**
	 * Names a TelephonyManager.NETWORK_TYPE_* value; the feedback SDK's
	 * ClientInfoReader uses it too.
	 */
	public static String networkTypeAsString(int networkType) {
		String mNetWorkType = "";
		switch(networkType) {
		    case TelephonyManager.NETWORK_TYPE_GPRS:
		    	mNetWorkType = "GPRS";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EDGE:
		    	mNetWorkType = "EDGE";
		        break;
		    case TelephonyManager.NETWORK_TYPE_UMTS:
		    	mNetWorkType = "UMTS";
		        break;
		    case TelephonyManager.NETWORK_TYPE_CDMA:
		    	mNetWorkType = "CDMA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_0:
		    	mNetWorkType = "EVDO revision 0";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_A:
		    	mNetWorkType = "EVDO revision A";
		        break;
		    case TelephonyManager.NETWORK_TYPE_1xRTT:
		    	mNetWorkType = "1xRTT";
		        break;
		    case TelephonyManager.NETWORK_TYPE_HSDPA:
		    	mNetWorkType = "HSDPA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_HSUPA:
		    	mNetWorkType = "HSUPA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_HSPA:
		    	mNetWorkType = "HSPA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_IDEN:
		    	mNetWorkType = "iDen";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_B:
		    	mNetWorkType = "EVDO revision B";
		        break;
		    case TelephonyManager.NETWORK_TYPE_LTE:
		    	mNetWorkType = "LTE";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EHRPD:
		    	mNetWorkType = "eHRPD";
		        break;
		    default:
		    	mNetWorkType = "unknown";
		        break;
		} 
		return mNetWorkType;
	}
}
