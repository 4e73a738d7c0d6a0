/*
 * Declares the dual-SIM operations the app relies on: SIM identity and state lookups by slot,
 * readiness checks, translation between slot numbers and the SIM ids stored in call-log and SMS
 * columns, reading the SIM from a broadcast Intent, and sending SMS on a chosen SIM. MSFactory
 * picks the implementation. Across the implementations, an unknown answer comes back as null, -1,
 * SIM_STATE_UNKNOWN or false rather than as an exception.
 */
package com.android.MiEasyMode.MultiSimManager;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

public interface MSInterface {

    public boolean isMultiSim();

    public String getSubscriberId(int simId);

    public String getSimSerialNumber(int simId);

    public int getDataSim();

    public int getSimState(int slotId);

    public boolean isAllSimReady();

    public boolean hasSimReady();

    public int getFirstReadyId();

    public boolean isQCQrdVersion();

    public String getCallSubIdColumn();

    public int getCalllogColumnDefaultValue();

    /**
     * The *FromSys methods turn a stored column value into a slot, and the *SysId methods turn a
     * slot back into the value to store.
     */
    public int getCallIdFromSys(int slotId);

    public int getSmsIdFromSys(int slotId);

    public int getCallSysId(int slotId);

    public String getSmsSubIdColumn();

    public int getSmsColumnDefaultValue();

    public int getSmsSysId(int slotId);

    public int getCallSubscription(Intent intent);

    public int getSmsSubscription(Intent intent);

    public boolean sendTextMessage(String destinationAddress,
                                   String scAddress, String text, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent, int subId);

    public boolean sendMultipartTextMessage(String destinationAddress, String scAddress,
                                            ArrayList<String> messageList, ArrayList<PendingIntent> sentIntentList,
                                            ArrayList<PendingIntent> deliveryIntentList, int subId);

    public boolean extendedCallBroadcast();
}
