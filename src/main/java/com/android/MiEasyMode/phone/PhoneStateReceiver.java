/*
 * Forwards every broadcast it receives, unchanged and wrapped as an extra, to
 * EasyModePhoneService. It keeps no state and filters nothing.
 */
package com.android.MiEasyMode.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each phone broadcast on to the in-call overlay, which reads it as "trigger_intent". */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, EasyModePhoneService.class).putExtra(
                "trigger_intent", intent));
    }
}
