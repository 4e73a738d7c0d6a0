/*
 * Starts MissCallService when a broadcast arrives, as long as the device's default-launcher check
 * passes. Phone-state broadcasts count only when the new state is idle. Other actions go straight
 * to the launcher check. Before querying, the service waits briefly and then reads the call log.
 */
package com.android.MiEasyMode.MissCallAlert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.android.MiEasyMode.Common.Utils.AppUtils;
import com.android.MiEasyMode.Common.app.AppLog;

public class MissCallReceiver extends BroadcastReceiver {
    private static final String TAG = "MissCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        AppLog.e(TAG, "onReceive() action = " + action);
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            AppLog.e(TAG, "onReceive() state = " + state);
            // Ringing or off-hook states are ignored, so the query runs only after a call has
            // ended.
            if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                return;
            }
        }
        // Continues only when AppUtils.existDefaultLauncherIsEasyMode returns true for this
        // context.
        if (!AppUtils.existDefaultLauncherIsEasyMode(context)) {
           return ;
        }
        startMissCallService(context);
    }

    private void startMissCallService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MissCallService.class);
        context.startService(intent);
    }

    private boolean getDeskTopSettingsInEasyMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences
                ("PREFERENCE_DESKTOP_SETTINGS",Context.MODE_WORLD_READABLE);
        @SuppressWarnings("deprecation")
        boolean isEasyMode = preferences.getBoolean("Is_easy_mode", false);
        AppLog.d(getClass().getSimpleName(),
                "++++ getDeskTopSettingsInEasyMode  isEasyMode="
                        + isEasyMode);
        return isEasyMode;
    }
}
