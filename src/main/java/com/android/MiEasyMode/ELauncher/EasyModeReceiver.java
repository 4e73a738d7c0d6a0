/*
 * Listens for the system boot-completed broadcast and sends it again under its own action string,
 * so other components can react to boot through that action. Every other action is only logged.
 */
package com.android.MiEasyMode.ELauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EasyModeReceiver extends BroadcastReceiver {
    private static final String TAG = "EasyModeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e(TAG,"onReceive: action=" + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Intent easyIntent = new Intent("com.android.action.BOOT_COMPLETED_FROM_EASY_MODE");
            // Lets receivers in packages that are in the stopped state get the relayed broadcast
            // too.
            easyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            Log.e(TAG,"onReceive() sendBroadcast com.android.action.BOOT_COMPLETED_FROM_EASY_MODE  FLAG_INCLUDE_STOPPED_PACKAGES");
            context.sendBroadcast(easyIntent);
        }
    }
}
