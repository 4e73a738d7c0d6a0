/*
 * Single-SIM implementation backed by the stock TelephonyManager and SmsManager, behaving as if
 * only slot 0 exists. Ids above 0 give null or SIM_STATE_UNKNOWN, while 0 and negative ids read
 * the one SIM. Multi-SIM queries report false or -1, and the id mappings return their input
 * unchanged.
 */
package com.android.MiEasyMode.MultiSimManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class SimDefault implements MSInterface {
    private Context mContext;
    /**
     * Fetched once in the constructor and reused by every query.
     */
    private TelephonyManager tm;

    public SimDefault(Context context) {
        mContext = context;
        tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getSubscriberId(int simid) {
        return simid > 0 ? null : tm.getSubscriberId();
    }

    public String getSimSerialNumber(int simId) {
        return simId > 0 ? null : tm.getSimSerialNumber();
    }

    public boolean isMultiSim() {
        return false;
    }

    public int getDataSim() {
        return -1;
    }

    public int getSimState(int simId) {
        return simId > 0 ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
    }

    /**
     * Always false, even when the one SIM is ready; hasSimReady reports that case.
     */
    public boolean isAllSimReady() {
        return false;
    }

    public boolean hasSimReady() {
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Returns -1 even when the SIM is ready, unlike hasSimReady.
     */
    public int getFirstReadyId() {
        return -1;
    }

    public boolean isQCQrdVersion() {
        return false;
    }

    public int getCallSubscription(Intent intent) {
        return -1;
    }

    public int getSmsSubscription(Intent intent) {
        return -1;
    }

    /**
     * The subscription argument is ignored and the default SmsManager sends the message. True is
     * returned without condition, because exceptions from SmsManager are not caught here and
     * propagate to the caller.
     */
    public boolean sendTextMessage(String destinationAddress,
                                   String scAddress, String message, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent, int subscription) {
        SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress,
                message, sentIntent, deliveryIntent);
        return true;
    }

    /**
     * Same as sendTextMessage, for multipart messages: the subscription is ignored and the result
     * is always true.
     */
    public boolean sendMultipartTextMessage(String destinationAddress,
                                            String scAddress,
                                            ArrayList<String> messageList,
                                            ArrayList<PendingIntent> sentIntentList,
                                            ArrayList<PendingIntent> deliveryIntentList,
                                            int subscription) {
        SmsManager.getDefault().sendMultipartTextMessage(destinationAddress,
                scAddress, messageList, sentIntentList, deliveryIntentList);
        return true;
    }

    public boolean extendedCallBroadcast() {
        return false;
    }

    /**
     * There is no SIM column in this mode, so both column names are null and both default values
     * are -1.
     */
    public String getCallSubIdColumn() {
        return null;
    }

    public String getSmsSubIdColumn() {
        return null;
    }

    public int getCallIdFromSys(int slotId) {
        return slotId;
    }

    public int getSmsIdFromSys(int slotId) {
        return slotId;
    }

    public int getCallSysId(int slotId) {
        return slotId;
    }

    public int getCalllogColumnDefaultValue() {
        return -1;
    }

    public int getSmsColumnDefaultValue() {
        return -1;
    }

    public int getSmsSysId(int slotId) {
        return slotId;
    }
}
