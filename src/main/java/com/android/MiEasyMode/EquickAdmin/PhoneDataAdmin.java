/*
 * Switches mobile data through TelephonyManager.setDataEnabled. The open and close methods differ
 * only in the flag they pass, and a refused change is logged at debug level rather than thrown.
 */
package com.android.MiEasyMode.EquickAdmin;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * Turns mobile data on and off, as WifiAdmin does Wi-Fi.
 */
public class PhoneDataAdmin {

	private static final String TAG = PhoneDataAdmin.class.getSimpleName();

	private TelephonyManager mTelephonyManager;

	public PhoneDataAdmin(Context context) {
		// The service is looked up once and kept for all later calls.
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// Turn mobile data on
	public void openPhoneDataAdmin() {
		setDataEnabled(true);
	}

	// Turn mobile data off
	public void closePhoneDataAdmin() {
		setDataEnabled(false);
	}

	// Needs MODIFY_PHONE_STATE, which only a system app holds; without it nothing changes.
	private void setDataEnabled(boolean enabled) {
		try {
			mTelephonyManager.setDataEnabled(enabled);
		} catch (SecurityException e) {
			AppLog.d(TAG, e.toString());
		}
	}
}
