/*
 * Routes multi-SIM phone and messaging calls to one of two MSInterface implementations: a delegate
 * that MSFactory builds from the application context, and a SimDefault fallback. getInstance
 * creates the single instance, and its constructor fills both static fields. Each query picks its
 * target in one of two ways: by whether the delegate is null, or by isMultiSim(), which itself
 * asks the delegate when one exists. Dialing builds a call intent for a number and an optional
 * slot. Message sending tries the delegate first and turns to the default when that returns false.
 */
package com.android.MiEasyMode.MultiSimManager;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SimManager implements MSInterface {
    public static final String TAG = "SimManager";
    public static final int MSIM_DEFAULT = -1;
    private Context mContext = null;
    private static SimManager mInstance = null;
    /**
     * Shared by the instance methods and set by the constructor that getInstance runs on first
     * use.
     */
    private static MSInterface mDelegate = null;
    private static MSInterface mDefault = null;
    public static final String GEMINI_SIM_ID_KEY = "com.android.phone.extra.slot";
    public static final String SUBSCRIPTION_KEY = "subscription";
    public static final String EXTRA_ACTUAL_NUMBER_TO_DIAL = "android.phone.extra.ACTUAL_NUMBER_TO_DIAL";

    /**
     * Both implementations get the application object, not a caller's context.
     */
    private SimManager() {
        mContext = LauncherApplication.getApplication();
        mDelegate = MSFactory.createInstance(mContext);
        mDefault = new SimDefault(mContext);
    }
    /**
     * Percent-encodes every '#' in the URI text so Uri.parse keeps it in the number instead of
     * reading it as the start of a fragment; for example tel:123# becomes tel:123%23. If encoding
     * throws, the text is parsed unchanged.
     */
    private Uri convert(Uri uri) {
    	String number = String.valueOf(uri);
    	if (number != null && number.contains("#")) {  
    		try {
				number = number.replaceAll("#", URLEncoder.encode("#", "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	return Uri.parse(number);
    }
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SimManager getInstance() {
        if (mInstance == null) {
            mInstance = new SimManager();
        }
        return mInstance;
    }

    /**
     * Numbers that are empty or two characters or shorter are dropped, so "12" returns without
     * dialing while "123" dials. A SecurityException from the privileged call intent causes one
     * retry with the plain ACTION_CALL intent for the same number and slot. An exception from that
     * retry is not caught here, and a missing activity is only printed.
     */
    public void dialPress(Context context, String number,int slotID) {
        if (TextUtils.isEmpty(number) || (number != null && number.length() <= 2)) {
            return;
        }
        Intent intent = newDialNumberIntent(number,slotID);

        try {
            context.startActivity(intent);
        } catch ( SecurityException e) {
        	
            context.startActivity(newDialNumberIntentforInter(number,slotID));
        } catch ( ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks isMultiSim() rather than testing the delegate for null, so a present delegate that
     * reports a single SIM still hands the call to the default.
     */
    public boolean extendedCallBroadcast() {
        return !isMultiSim() ?
                mDefault.extendedCallBroadcast() :
                    mDelegate.extendedCallBroadcast();
    }

    public int getCallIdFromSys(int sysId) {
        return mDelegate == null ? mDefault.getCallIdFromSys(sysId) :
            mDelegate.getCallIdFromSys(sysId);
    }

    public String getCallSubIdColumn() {
        return !isMultiSim() ?  mDefault.getCallSubIdColumn() :
            mDelegate.getCallSubIdColumn();
    }

    /**
     * Without a delegate this returns -1 directly; the default is not consulted.
     */
    public int getCallSubscription(Intent intent) {
        return mDelegate == null ? -1 : mDelegate.getCallSubscription(intent);
    }

    public int getCallSysId(int callId) {
        return mDelegate == null ? mDefault.getCallSysId(callId) :
            mDelegate.getCallSysId(callId);
    }

    public int getCalllogColumnDefaultValue() {
        return mDelegate == null ? mDefault.getCalllogColumnDefaultValue() :
            mDelegate.getCalllogColumnDefaultValue();
    }

    public int getDataSim() {
        return mDelegate == null ? -1 : mDelegate.getDataSim();
    }

    public int getFirstReadyId() {
        return mDelegate == null ? mDefault.getFirstReadyId() :
            mDelegate.getFirstReadyId();
    }

    /**
     * In single-SIM mode the requested id is ignored and the default is asked with -1.
     */
    public String getSimSerialNumber(int simId) {
        return !isMultiSim() ? mDefault.getSimSerialNumber(-1) :
            mDelegate.getSimSerialNumber(simId);
    }

    public int getSimState(int simId) {
        return mDelegate == null ? mDefault.getSimState(simId) :
            mDelegate.getSimState(simId);
    }

    public int getSmsColumnDefaultValue() {
        return mDelegate == null ? mDefault.getSmsColumnDefaultValue() :
            mDelegate.getSmsColumnDefaultValue();
    }

    public int getSmsIdFromSys(int sysId) {
        return mDelegate == null ? mDefault.getSmsIdFromSys(sysId) :
            mDelegate.getSmsIdFromSys(sysId);
    }

    public String getSmsSubIdColumn() {
        return !isMultiSim() ? mDefault.getSmsSubIdColumn() :
            mDelegate.getSmsSubIdColumn();
    }

    public int getSmsSubscription(Intent intent) {
        return mDelegate == null ? -1 : mDelegate.getSmsSubscription(intent);
    }

    public int getSmsSysId(int smsId) {
        return mDelegate == null ? mDefault.getSmsSysId(smsId) :
            mDelegate.getSmsSysId(smsId);
    }

    /**
     * The default also answers whenever subId is -1, even when multi-SIM is reported.
     */
    public String getSubscriberId(int subId) {
        return !isMultiSim() || subId == -1 ? mDefault.getSubscriberId(subId) :
            mDelegate.getSubscriberId(subId);
    }

    public boolean hasSimReady() {
        return mDelegate == null ? mDefault.hasSimReady() : mDelegate.hasSimReady();
    }

    public boolean isAllSimReady() {
        return mDelegate == null ? mDefault.isAllSimReady() :
            mDelegate.isAllSimReady();
    }

    public boolean isMultiSim() {
        return mDelegate == null ? mDefault.isMultiSim() : mDelegate.isMultiSim();
    }

    public boolean isQCQrdVersion() {
        return mDelegate == null ? mDefault.isQCQrdVersion() :
            mDelegate.isQCQrdVersion();
    }

    /**
     * Builds a CALL_PRIVILEGED intent. The number is cleaned by EDialUtils.repleaceStr, prefixed
     * with "tel:" and passed through convert, while the cleaned text without percent-encoding goes
     * into the actual-number extra. NEW_TASK lets it be started from a context that is not an
     * activity.
     */
    public Intent newDialNumberIntent(String number,int slotID) {
		String plainNumber = EDialUtils.repleaceStr(number);
       Uri uri = Uri.parse(String.format("tel:" + plainNumber));
       	Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED");
		Uri realUri = convert(uri);
		intent.setData(realUri);
		AppLog.d("solar", "------realUri--"+realUri);

        AppLog.d("solar", "------newDialNumberIntent--"+slotID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ACTUAL_NUMBER_TO_DIAL, plainNumber);
        intent.putExtra("callerName", "easyMode");
        intent.putExtra("com.talletia.smartdialer",true);
        
        // -100 means no specific slot
        if (slotID != -100) {
            intent.putExtra(GEMINI_SIM_ID_KEY, slotID);
            intent.putExtra(SUBSCRIPTION_KEY, slotID);
        }
        return intent;
    }
    /**
     * Same intent as newDialNumberIntent but with the standard ACTION_CALL action; dialPress uses
     * it when the privileged action throws a SecurityException.
     */
    public Intent newDialNumberIntentforInter(String number,int slotID) {
    	String plainNumber = EDialUtils.repleaceStr(number);
    			Uri uri = Uri.parse(String.format("tel:" + plainNumber));
    			Intent intent = new Intent(Intent.ACTION_CALL);
    			AppLog.d("solar", "------uri--"+uri);
    			Uri realUri = convert(uri);
    			intent.setData(realUri);
    			AppLog.d("solar", "------realUri--"+realUri);

    			AppLog.d("solar", "------newDialNumberIntentforInter--"+slotID);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.putExtra(EXTRA_ACTUAL_NUMBER_TO_DIAL, plainNumber);
    			intent.putExtra("callerName", "easyMode");
    			intent.putExtra("com.talletia.smartdialer",true);

    			// -100 means no specific slot
    			if (slotID != -100) {
    				intent.putExtra(GEMINI_SIM_ID_KEY, slotID);
    				intent.putExtra(SUBSCRIPTION_KEY, slotID);
    			}
    			return intent;
    }
    @Override
    public boolean sendMultipartTextMessage(String destAddr, String scAddr,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int slotId) {
        // Without a delegate, or with slotId -1, the default sends directly. Otherwise the
        // delegate tries first, and when it returns false the default is called with the same
        // arguments, so the result is true if either one reports success.
        return  mDelegate != null && slotId != -1 && mDelegate.
                sendMultipartTextMessage(destAddr, scAddr, parts, sentIntents,
                        deliveryIntents, slotId) ? true : mDefault.sendMultipartTextMessage(
                        destAddr, scAddr, parts, sentIntents, deliveryIntents, slotId);
    }

    @Override
    public boolean sendTextMessage(String destAddr, String scAddr, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slotId) {
        // Same order as the multipart send: the delegate goes first for a slot other than -1, and
        // the default handles -1, a missing delegate or a false result.
        return mDelegate != null && slotId != -1 && mDelegate.sendTextMessage(destAddr
                , scAddr, text, sentIntent, deliveryIntent, slotId) ? true : mDefault.sendTextMessage(
                        destAddr , scAddr, text, sentIntent, deliveryIntent, slotId);
    }

}
