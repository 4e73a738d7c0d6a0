package com.android.MiEasyMode.EDial.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import com.android.MiEasyMode.EDial.DialerMainActivity;
import com.android.MiEasyMode.MultiSimManager.SimManager;
import com.android.MiEasyMode.phone.QueryNumberLocatorFactory;
import com.android.MiEasyMode.phone.ReflectionUtils;

/**
 * Calls shared by the dial pad, the call log, the contact card and the multi-SIM manager.
 */
public class EDialUtils {

    /** The number locator's location table; the number is appended as the last path segment. */
    public static final Uri QUERY_URI = QueryNumberLocatorFactory.QUERY_URI;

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

    /** The number locator's own rule, which QueryNumberLocatorFactory holds. */
    public static boolean isLocationEnabled(Context context) {
        return QueryNumberLocatorFactory.getNumberLocatorFactory().isLocationEnabled(context);
    }

    /** True when an installed package serves the authority, as QueryNumberLocatorFactory checks. */
    public static boolean resolveContentProvider(Context context, String authority) {
        return QueryNumberLocatorFactory.getNumberLocatorFactory()
                .resolveContentProvider(context, authority);
    }

    public static void startDialpad(Context context) {
        context.startActivity(new Intent(context, DialerMainActivity.class));
    }

    /** The contact list, started by class name. */
    public static void startContacts(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.MiEasyMode", "com.android.MiEasyMode.EContacts.Contact");
        context.startActivity(intent);
    }

    /** The contact editor, inserting a contact with the number filled in. */
    public static void saveContact(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClassName("com.android.MiEasyMode",
                "com.android.MiEasyMode.EContacts.ContactEditor");
        intent.putExtra("Key_number", number);
        context.startActivity(intent);
    }

    /** The message composer, addressed to the number. */
    public static void sendSMS(Context context, String number) {
        context.startActivity(new Intent("android.intent.action.SENDTO.ESMS",
                Uri.fromParts("esmsto", number, null)));
    }

    public static void clearCalllog(Context context) {
        context.getContentResolver().delete(Calls.CONTENT_URI, null, null);
    }

    /** Deletes every call of the number. */
    public static void deleteCallogItem(Context context, String number) {
        context.getContentResolver().delete(Calls.CONTENT_URI, Calls.NUMBER + "=?",
                new String[] {number});
    }
}
