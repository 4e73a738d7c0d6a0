/*
 * Picks the multi-SIM backend by probing for vendor telephony classes, Qualcomm first and then
 * MediaTek, and returns null when neither probe succeeds.
 */
package com.android.MiEasyMode.MultiSimManager;

import android.content.Context;

public class MSFactory {

    public static MSInterface createInstance(final Context context) {
        MSInterface simInstance = null;
        if (QCInterface.checkType()) {
            simInstance = new QCInterface(context);
        } else if (MTKInterface.checkType()) {
            simInstance = new MTKInterface(context);
        }
        return simInstance;
    }

}
