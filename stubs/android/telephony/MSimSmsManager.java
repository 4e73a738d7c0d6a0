/*
 * Stand-in for the vendor's dual-SIM SMS layer (android.telephony.MSimSmsManager), which the
 * device has and this host lacks. QCInterface finds it by name and calls it by reflection; a
 * message is handed on to the framework's SmsManager of the subscription in the given slot.
 */
package android.telephony;

import android.app.ActivityThread;
import android.app.PendingIntent;

import java.util.ArrayList;

public class MSimSmsManager {

    public static MSimSmsManager getDefault() {
        return new MSimSmsManager();
    }

    public void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slotId) {
        forSlot(slotId).sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                deliveryIntent);
    }

    public void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int slotId) {
        forSlot(slotId).sendMultipartTextMessage(destinationAddress, scAddress, parts,
                sentIntents, deliveryIntents);
    }

    private static SmsManager forSlot(int slotId) {
        return SmsManager.getSmsManagerForSubscriptionId(MSimTelephonyManager.subscriptionId(
                ActivityThread.currentApplication(), slotId));
    }
}
