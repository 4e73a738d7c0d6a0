/*
 * Implements the multi-SIM operations for Qualcomm builds by reflecting on MSimTelephonyManager,
 * MSimSmsManager, Settings.Global and CallLog.Calls. Each call looks up the class and its
 * getDefault instance afresh, and caught failures are printed and turned into null, -1,
 * SIM_STATE_UNKNOWN or false. The call-log mapping depends on isQrd: when CallLog.Calls exposes a
 * SUBSCRIPTION field, slots are stored as they are; otherwise they are shifted by one and stored
 * in mode_id. isQrd also caches a non-default column name in the static callSubidColumn, which
 * getCallSubIdColumn reads right after calling it.
 */
package com.android.MiEasyMode.MultiSimManager;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class QCInterface implements MSInterface {
    private Context mContext;
    /**
     * Slot count scanned by the readiness helpers.
     */
    private static final int SIM_NUM = 2;
    /**
     * Written by isQrd when CallLog.Calls.SUBSCRIPTION differs from sub_id, and left as it is when
     * the value equals sub_id or a lookup fails. Being static, it is shared by all instances.
     */
    private static String callSubidColumn = null;

    public QCInterface(Context context) {
        mContext = context;
    }

    /**
     * Qualcomm is detected when MSimTelephonyManager loads; a missing class is printed before
     * false is returned.
     */
    public static boolean checkType() {
        boolean ret = false;
        try {
            Class<?> ctr = Class.forName("android.telephony.MSimTelephonyManager");
            if (ctr != null)
                ret = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the subscription extra, giving -1 when it is absent.
     */
    public int getSmsSubscription(Intent intent) {
        return intent.getIntExtra("subscription", -1);
    }

    /**
     * Same reflective pattern as the MediaTek sender, but on MSimSmsManager. True means the invoke
     * returned without a caught exception.
     */
    public boolean sendTextMessage(String destinationAddress,
                                   String scAddress, String message, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent, int subscription) {
        boolean ret = true;
        try {
            Class<?> sms = Class.forName("android.telephony.MSimSmsManager");
            Method getDefault = sms.getMethod("getDefault");
            Object manager = getDefault.invoke(null);

            Method sendTextMessage = sms.getMethod("sendTextMessage", String.class,
                    String.class, String.class, PendingIntent.class,
                    PendingIntent.class, int.class);
            sendTextMessage.invoke(manager, destinationAddress, scAddress, message,
                    sentIntent, deliveryIntent, subscription);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public String getSubscriberId(int simId) {
        String ret = null;
        try {
            // Negative ids are clamped to subscription 0.
            if (simId < 0) {
                simId = 0;
            }
            Class<?> tmClass = Class
                    .forName("android.telephony.MSimTelephonyManager");
            // getDefault is static, so invoke gets a null receiver; the lookup is repeated on
            // every call.
            Method getDefault = tmClass.getMethod("getDefault");
            Object tm = getDefault.invoke(null);
            Method getSubscriberId = tmClass.getMethod("getSubscriberId",
                    int.class);
            ret = (String) getSubscriberId.invoke(tm, simId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same clamp and lookup as getSubscriberId, calling getSimSerialNumber(int).
     */
    public String getSimSerialNumber(int simId) {
        String ret = null;
        try {
            if (simId < 0) {
                simId = 0;
            }
            Class<?> tmClass = Class
                    .forName("android.telephony.MSimTelephonyManager");
            Method getDefault = tmClass.getMethod("getDefault");
            Object tm = getDefault.invoke(null);
            Method getSimSerialNumber = tmClass.getMethod(
                    "getSimSerialNumber", int.class);
            ret = (String) getSimSerialNumber.invoke(tm, simId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks MSimTelephonyManager.isMultiSimEnabled(); any caught failure leaves false.
     */
    public boolean isMultiSim() {
        boolean ret = false;
        try {
            Class<?> tmClass = Class
                    .forName("android.telephony.MSimTelephonyManager");
            Method getDefault = tmClass.getMethod("getDefault");
            Object tm = getDefault.invoke(null);
            Method isMultiSimEnabled = tmClass.getMethod("isMultiSimEnabled");
            Boolean isMultiSim = (Boolean) isMultiSimEnabled.invoke(tm);
            if (isMultiSim) {
                ret = true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads multi_sim_data_call from Settings.Global by reflection. If that yields -1, whether
     * because the setting is unset or a call failed, the same key is read from Settings.System.
     * For example, Global unset and System set to 1 returns 1, and both unset returns -1.
     */
    public int getDataSim() {
        int ret = -1;
        try {
            Class<?>[] types = new Class[]{ContentResolver.class, String.class, int.class};
            Object[] args = new Object[]{mContext.getContentResolver(), "multi_sim_data_call", -1};
            Class<?> global = Class.forName("android.provider.Settings$Global");
            Method getInt = global.getMethod("getInt", types);
            // getInt is static, and Method.invoke ignores the receiver for static methods, so
            // passing the Class object is harmless.
            ret = (Integer) getInt.invoke(global, args);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (ret == -1) {
            return Settings.System.getInt(mContext.getContentResolver(), "multi_sim_data_call", -1);
        } else {
            return ret;
        }
    }

    public int getSimState(int simId) {
        // SIM_STATE_UNKNOWN is returned on any reflective failure.
        int ret = TelephonyManager.SIM_STATE_UNKNOWN;
        try {
            // Negative ids are clamped to 0 before the reflective call.
            if (simId < 0) {
                simId = 0;
            }
            Class<?> tmClass = Class
                    .forName("android.telephony.MSimTelephonyManager");
            Method getDefault = tmClass.getMethod("getDefault");
            Object tm = getDefault.invoke(null);
            Method getSimState = tmClass.getMethod("getSimState", int.class);
            ret = (Integer) getSimState.invoke(tm, simId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false at once unless isMultiSimEnabled reports true; otherwise subscriptions 0 and 1
     * must both be READY.
     */
    public boolean isAllSimReady() {
        boolean ret = false;
        if (!isMultiSim()) {
            return ret;
        }
        for (int index = 0; index < SIM_NUM; index++) {
            if (getSimState(index) != TelephonyManager.SIM_STATE_READY) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if either subscription is READY, without consulting isMultiSim.
     */
    public boolean hasSimReady() {
        boolean ret = false;
        for (int index = 0; index < SIM_NUM; index++) {
            if (getSimState(index) == TelephonyManager.SIM_STATE_READY) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Lowest READY subscription index, or -1.
     */
    public int getFirstReadyId() {
        int ret = -1;
        for (int index = 0; index < SIM_NUM; index++) {
            if (getSimState(index) == TelephonyManager.SIM_STATE_READY) {
                ret = index;
                break;
            }
        }
        return ret;
    }

    public boolean isQCQrdVersion() {
        return isQrd();
    }

    /**
     * A Qrd build is one where CallLog.Calls has a public SUBSCRIPTION field. The result is true
     * once that field is found, even if reading its value then fails. As a side effect, the
     * field's value is stored in callSubidColumn when it is not sub_id.
     */
    private boolean isQrd() {
        Class<?> calls;
        Field subscription = null;
        try {
            calls = Class.forName("android.provider.CallLog$Calls");
            subscription = calls.getField("SUBSCRIPTION");
            String fieldValue = (String) subscription.get(null);
            if (!"sub_id".equals(fieldValue)) {
                callSubidColumn = fieldValue;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return subscription != null ? true : false;
    }

    /**
     * Detected by the presence of the public field ACTION_PHONE_STATE_CHANGED_FOR_MI on
     * TelephonyManager; a missing field is swallowed without logging and gives false.
     */
    public boolean extendedCallBroadcast() {
        boolean ret = false;
        try {
            Field field = TelephonyManager.class.getField("ACTION_PHONE_STATE_CHANGED_FOR_MI");
            if (field != null) {
                ret = true;
            }
        } catch (NoSuchFieldException e) {
        }
        return ret;
    }

    public String getCallSubIdColumn() {
        // isQrd runs before callSubidColumn is read, so the cache is refreshed first. Qrd builds
        // use that cached name or sub_id, and other builds use mode_id.
        return isQrd() ? (callSubidColumn != null ? callSubidColumn : "sub_id") : "mode_id";
    }

    public String getSmsSubIdColumn() {
        return "sub_id";
    }

    /**
     * Qrd call logs store the slot as it is; otherwise stored values are one-based, so a stored 2
     * maps to slot 1.
     */
    public int getCallIdFromSys(int slotId) {
        return isQrd() ? slotId : slotId - 1;
    }

    /**
     * SMS values are plain slot numbers, so no translation is done in either direction.
     */
    public int getSmsIdFromSys(int slotId) {
        return slotId;
    }

    /**
     * Inverse of getCallIdFromSys: slot 0 becomes 1 on non-Qrd builds and stays 0 on Qrd.
     */
    public int getCallSysId(int slotId) {
        return isQrd() ? slotId : slotId + 1;
    }

    /**
     * Follows the same shift: the default is 0 on Qrd and 1 otherwise, and getCallIdFromSys maps
     * both to slot 0.
     */
    public int getCalllogColumnDefaultValue() {
        return isQrd() ? 0 : 1;
    }

    public int getSmsColumnDefaultValue() {
        return 0;
    }

    public int getSmsSysId(int slotId) {
        return slotId;
    }

    /**
     * Multipart send on MSimSmsManager, with the list parameters matched as raw ArrayList. It
     * returns false only on a caught reflective exception.
     */
    public boolean sendMultipartTextMessage(String destinationAddress, String scAddress,
                                            ArrayList<String> messageList, ArrayList<PendingIntent> sentIntentList,
                                            ArrayList<PendingIntent> deliveryIntentList, int subscription) {
        boolean ret = true;
        try {
            Class<?> sms = Class.forName("android.telephony.MSimSmsManager");
            Method getDefault = sms.getMethod("getDefault");
            Object manager = getDefault.invoke(null);

            Method sendMultipartTextMessage = sms.getMethod("sendMultipartTextMessage",
                    String.class, String.class, ArrayList.class, ArrayList.class,
                    ArrayList.class, int.class);
            sendMultipartTextMessage.invoke(manager, destinationAddress, scAddress, messageList,
                    sentIntentList, deliveryIntentList, subscription);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Call broadcasts carry the SIM in the same subscription extra as SMS, giving -1 when it is
     * absent.
     */
    public int getCallSubscription(Intent intent) {
        return intent.getIntExtra("subscription", -1);
    }
}
