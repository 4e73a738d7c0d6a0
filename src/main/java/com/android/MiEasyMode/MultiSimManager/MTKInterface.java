/*
 * Implements the multi-SIM operations for MediaTek builds by reaching vendor APIs through
 * reflection: the Gemini methods on TelephonyManager, the TelephonyManagerEx and SmsManagerEx
 * classes, and the telephony siminfo content provider. Caught reflective failures are printed and
 * turned into null, -1, SIM_STATE_UNKNOWN or false instead of being thrown. The readiness helpers
 * walk slots 0 and 1 through getSimState, which falls back from the Gemini method to
 * TelephonyManagerEx. Call-log and SMS SIM values are siminfo row ids, translated to and from slot
 * numbers by querying that table's _id and slot columns.
 */
package com.android.MiEasyMode.MultiSimManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.MiEasyMode.EDial.utils.EDialUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MTKInterface implements MSInterface {
    private Context mContext;
    /**
     * Fixed slot count scanned by the readiness helpers, so indices 0 and 1.
     */
    private static final int SIM_NUM = 2;

    public MTKInterface(Context context) {
        mContext = context;
    }

    /**
     * The device counts as MTK as soon as the FeatureOption class loads, even when dual-SIM
     * support is switched off (isMultiSim checks that). A missing class is swallowed without
     * logging.
     */
    public static boolean checkType() {
        boolean ret = false;
        try {
            Class<?> ctr = Class
                    .forName("com.mediatek.common.featureoption.FeatureOption");
            if (ctr != null)
                ret = true;
        } catch (ClassNotFoundException e) {
        }
        return ret;
    }

    public String getSubscriberId(int simId) {
        // Negative ids are clamped to slot 0, so the -1 returned by getCallSubscription for a
        // missing extra reads the first SIM.
        if (simId < 0) {
            simId = 0;
        }
        String ret = null;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getSubscriberIdGemini is looked up by name on every call; if it is absent, the
            // exception is printed and null is returned.
            Method getSubIdGemini = TelephonyManager.class.getMethod(
                    "getSubscriberIdGemini", int.class);
            ret = (String) getSubIdGemini.invoke(tm, simId);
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
     * Same clamp and reflective Gemini lookup as getSubscriberId, with any caught failure giving
     * null.
     */
    public String getSimSerialNumber(int simId) {
        if (simId < 0) {
            simId = 0;
        }
        String ret = null;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method getSimSerialNumberGemini = TelephonyManager.class.getMethod(
                    "getSimSerialNumberGemini", int.class);
            ret = (String) getSimSerialNumberGemini.invoke(tm, simId);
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
     * Reads the static boolean MTK_GEMINI_SUPPORT from FeatureOption. Any exception, including a
     * missing class or field, leaves false, so single-SIM is the default answer.
     */
    public boolean isMultiSim() {
        boolean ret = false;
        try {
            Class<?> ctr = Class
                    .forName("com.mediatek.common.featureoption.FeatureOption");
            Field field = ctr.getDeclaredField("MTK_GEMINI_SUPPORT");
            ret = field.getBoolean(null);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Two lookups: the setting gprs_connection_sim_setting holds a siminfo row id, and that row's
     * slot is returned. For example, setting 5 with a row _id=5, slot=1 returns 1. A negative
     * setting, a null cursor or no matching row returns -1.
     */
    public int getDataSim() {
        int ret = -1;
        // The value is stored as a long and narrowed to int. The default -1 means no data SIM is
        // chosen and returns before any query is made.
        int simid = (int) Settings.System.getLong(mContext.getContentResolver(),
                "gprs_connection_sim_setting", -1);
        if (simid < 0) {
            return ret;
        }
        Cursor cursor = mContext.getContentResolver().query(
                Uri.parse("content://telephony/siminfo"),
                new String[]{"slot"}, "_id=" + simid, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex("slot"));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * getSimStateGemini is tried first, and getSimStateForKitKat is used only when that method
     * does not exist. Unlike getSubscriberId, a negative id is passed through unclamped.
     */
    public int getSimState(int simId) {
        // Reflective failures other than a missing method read as an unknown state.
        int ret = TelephonyManager.SIM_STATE_UNKNOWN;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method getSimStateGemini = TelephonyManager.class.getMethod(
                    "getSimStateGemini", int.class);
            ret = (Integer) getSimStateGemini.invoke(tm, simId);
        } catch (NoSuchMethodException e) {
            ret = getSimStateForKitKat(simId);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Logs every result at error level with the slot and the state.
        Log.e("MTKInterface", "jdoe debug MTKInterface getSimState slot " + simId + ":" + ret);
        return ret;
    }

    /**
     * Gets a TelephonyManagerEx object by having EDialUtils.invokeMethod call getDefault on that
     * class, then calls getSimState(int) on it reflectively. Any caught failure leaves
     * SIM_STATE_UNKNOWN.
     */
    public int getSimStateForKitKat(int simId) {
        int ret = TelephonyManager.SIM_STATE_UNKNOWN;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {

            Object teleExOb = EDialUtils.invokeMethod(
                    Class.forName("com.mediatek.telephony.TelephonyManagerEx"), tm,
                    "getDefault", null, null);

            Method getSimStateExGemini = Class
                    .forName("com.mediatek.telephony.TelephonyManagerEx")
                    .getMethod("getSimState", int.class);

            // Unboxing the Integer result relies on the reflective call returning a non-null
            // value.
            ret = (Integer) getSimStateExGemini.invoke(teleExOb, simId);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false at once on a non-dual-SIM build; otherwise both slots must report READY. For
     * example, states READY and ABSENT stop at slot 1 and return false.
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
     * True as soon as either slot reports READY. Unlike isAllSimReady, it does not check
     * isMultiSim first.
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
     * Lowest READY slot index, or -1 when neither slot is ready. For example, slot 0 ABSENT and
     * slot 1 READY gives 1.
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
        return false;
    }

    /**
     * Call-log column holding the SIM; its values are siminfo row ids that getCallIdFromSys maps
     * to slots.
     */
    public String getCallSubIdColumn() {
        return "simid";
    }

    /**
     * SMS counterpart, paired with getSmsIdFromSys.
     */
    public String getSmsSubIdColumn() {
        return "sim_id";
    }

    /**
     * The argument is matched against siminfo _id and that row's slot is returned; for example,
     * _id 7 with slot 0 gives 0. On a null cursor or no matching row, the argument comes back
     * unchanged.
     */
    public int getCallIdFromSys(int slotId) {
        int ret = slotId;
        Cursor cursor = mContext.getContentResolver().query(
                Uri.parse("content://telephony/siminfo"),
                new String[]{"slot"}, "_id=" + slotId, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex("slot"));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Same _id-to-slot lookup as getCallIdFromSys, used for SMS values.
     */
    public int getSmsIdFromSys(int slotId) {
        int ret = slotId;
        Cursor cursor = mContext.getContentResolver().query(
                Uri.parse("content://telephony/siminfo"),
                new String[]{"slot"}, "_id=" + slotId, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex("slot"));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Reverse mapping: finds the siminfo row whose slot equals the argument and returns its _id.
     * With no such row the slot number itself is returned rather than -1.
     */
    public int getCallSysId(int slotId) {
        int ret = slotId;
        Cursor cursor = mContext.getContentResolver().query(
                Uri.parse("content://telephony/siminfo"),
                new String[]{"_id"}, "slot=" + slotId, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return ret;
    }

    public int getCalllogColumnDefaultValue() {
        return 0;
    }

    public int getSmsColumnDefaultValue() {
        return 0;
    }

    /**
     * Same slot-to-_id lookup as getCallSysId, for SMS.
     */
    public int getSmsSysId(int slotId) {
        int ret = slotId;
        Cursor cursor = mContext.getContentResolver().query(
                Uri.parse("content://telephony/siminfo"),
                new String[]{"_id"}, "slot=" + slotId, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Reads the simId extra, giving -1 when it is absent.
     */
    public int getCallSubscription(Intent intent) {
        return intent.getIntExtra("simId", -1);
    }

    public int getSmsSubscription(Intent intent) {
        return intent.getIntExtra("simId", -1);
    }

    /**
     * Calls SmsManagerEx.getDefault() and then its six-argument sendTextMessage, with the
     * subscription last. The result is true unless one of the caught reflective exceptions occurs,
     * so true means only that the invoke returned.
     */
    public boolean sendTextMessage(String destinationAddress,
                                   String scAddress, String message, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent, int subscription) {
        boolean ret = true;
        try {
            Class<?> smsEx = Class.forName("com.mediatek.telephony.SmsManagerEx");
            Method getDefault = smsEx.getMethod("getDefault");
            // getDefault is static, so null is passed as the receiver.
            Object manager = getDefault.invoke(null);

            Method sendTextMessage = smsEx.getMethod("sendTextMessage",
                    String.class, String.class, String.class, PendingIntent.class,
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

    /**
     * Multipart form of sendTextMessage. The list parameters are matched as raw ArrayList.class
     * because generic types are erased at runtime.
     */
    public boolean sendMultipartTextMessage(String destinationAddress, String scAddress,
                                            ArrayList<String> messageList, ArrayList<PendingIntent> sentIntentList,
                                            ArrayList<PendingIntent> deliveryIntentList, int subscription) {
        boolean ret = true;
        try {
            Class<?> smsEx = Class.forName("com.mediatek.telephony.SmsManagerEx");
            Method getDefault = smsEx.getMethod("getDefault");
            Object manager = getDefault.invoke(null);

            Method sendMultipartTextMessage = smsEx.getMethod("sendMultipartTextMessage",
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
     * Always false on this backend.
     */
    public boolean extendedCallBroadcast() {
        return false;
    }
}
