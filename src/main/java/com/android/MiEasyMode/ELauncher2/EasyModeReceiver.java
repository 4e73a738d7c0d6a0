/*
 * Relays boot completion as a custom broadcast action; any other action it receives is only
 * logged.
 */
package com.android.MiEasyMode.ELauncher2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EasyModeReceiver extends BroadcastReceiver {
    private static final String TAG = "EasyModeReceiver" ;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.e(TAG, "onReceive: "+"action="+action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            Intent easyModeIntent = new Intent("com.android.action.BOOT_COMPLETED_FROM_EASY_MODE");

            // Without this flag, receivers in packages that were never started or were
            // force-stopped would not get the relayed broadcast.
            easyModeIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            Log.e(TAG, "onReceive() " + "sendBroadcast "+"com.android.action.BOOT_COMPLETED_FROM_EASY_MODE "+ " FLAG_INCLUDE_STOPPED_PACKAGES");

            context.sendBroadcast(easyModeIntent);
        }
    }
}
