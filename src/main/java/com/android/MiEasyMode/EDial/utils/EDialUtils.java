package com.android.MiEasyMode.EDial.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.MiEasyMode.MultiSimManager.SimManager;
import com.android.MiEasyMode.phone.ReflectionUtils;

/**
 * Calls shared by the dial pad, the call log, the contact card and the multi-SIM manager.
 */
public class EDialUtils {

    public static boolean isMultiSim() {
        SimManager simManager = SimManager.getInstance();
        return simManager != null && simManager.isMultiSim();
    }

    /**
     * Returns 0 when there is no SimManager, 1 when either slot 0 or slot 1 is ready, and 2 when
     * both are. Other slots are not checked.
     */
    public static int simReadyCount() {
        SimManager simManager = SimManager.getInstance();
        if (simManager == null) {
            return 0;
        }
        int ready = 0;
        for (int slot = 0; slot < 2; slot++) {
            if (simManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                ready++;
            }
        }
        return ready;
    }

    /** Dials number on the SIM in slot, or on any SIM when slot is -100. */
    public static void dialPress(Context context, String number, int slot) {
        SimManager.getInstance().dialPress(context, number, slot);
    }

    /** Removes every "+86", space and hyphen, e.g. "+86 138-0000-1111" becomes "13800001111". */
    public static String repleaceStr(String number) {
        if (number == null) {
            return null;
        }
        return number.replace("+86", "").replace(" ", "").replace("-", "");
    }

    /** Returns null on any failure. */
    public static Object invokeMethod(Class c, Object obj, String methodName,
            Class[] parameterTypes, Object... args) {
        return ReflectionUtils.invokeMethod(c, obj, methodName, parameterTypes, args);
    }
}
