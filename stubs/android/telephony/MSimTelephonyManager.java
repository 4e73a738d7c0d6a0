/*
 * Stand-in for the vendor's dual-SIM telephony layer (android.telephony.MSimTelephonyManager),
 * which the device has and this host lacks. QCInterface finds it by name and calls it by
 * reflection; each call hands on to the framework's TelephonyManager for that slot, and the
 * device counts as dual-SIM when it has more than one active modem.
 */
package android.telephony;

import android.app.ActivityThread;
import android.content.Context;

public class MSimTelephonyManager {
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;

    private MSimTelephonyManager(Context context) {
        mContext = context;
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
    }

    public static MSimTelephonyManager getDefault() {
        return new MSimTelephonyManager(ActivityThread.currentApplication());
    }

    public boolean isMultiSimEnabled() {
        return mTelephonyManager.getActiveModemCount() > 1;
    }

    public int getSimState(int slotId) {
        return mTelephonyManager.getSimState(slotId);
    }

    public String getSubscriberId(int slotId) {
        return forSlot(slotId).getSubscriberId();
    }

    public String getSimSerialNumber(int slotId) {
        return forSlot(slotId).getSimSerialNumber();
    }

    private TelephonyManager forSlot(int slotId) {
        return mTelephonyManager.createForSubscriptionId(subscriptionId(mContext, slotId));
    }

    /** The subscription of the SIM in the slot; an empty slot has none and fails. */
    static int subscriptionId(Context context, int slotId) {
        SubscriptionInfo info = context.getSystemService(SubscriptionManager.class)
                .getActiveSubscriptionInfoForSimSlotIndex(slotId);
        if (info == null) {
            throw new IllegalStateException("No SIM in slot " + slotId);
        }
        return info.getSubscriptionId();
    }
}
