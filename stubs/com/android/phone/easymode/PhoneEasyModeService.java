/*
 * Stand-in for the phone app's easy-mode service (action
 * com.android.phone.easymode.PhoneEasyModeService, interface src/main/aidl/.../IPhoneService.aidl),
 * a part of the device's own phone app. It follows the call state in TelephonyManager and tells
 * each registered callback of every change and, during a call, of the elapsed time each second;
 * it answers a ringing call through TelecomManager. The number told is the caller's, or the one
 * an outgoing call dials (NEW_OUTGOING_CALL); it is forgotten when the phone is idle again.
 */
package com.android.phone.easymode;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

public class PhoneEasyModeService extends Service {
    // the call states the callbacks are told
    private static final int CALL_STATE_ACTIVE = 1;
    private static final int CALL_STATE_INCOMING = 5;
    private static final int CALL_STATE_DISCONNECTED = 7;

    private final RemoteCallbackList<IPhoneServiceCallback> callbacks =
            new RemoteCallbackList<IPhoneServiceCallback>();
    private final Handler handler = new Handler();
    private int phoneState = TelephonyManager.CALL_STATE_IDLE;
    private int lastCallState;
    private String number;
    private long callStart;

    private final Runnable tick = new Runnable() {
        public void run() {
            String time = DateUtils.formatElapsedTime(
                    (SystemClock.elapsedRealtime() - callStart) / 1000);
            for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    callbacks.getBroadcastItem(i).onCallTimeChanged(time);
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
            handler.postDelayed(this, 1000);
        }
    };

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (!TextUtils.isEmpty(incomingNumber)) {
                number = incomingNumber;
            }
            int callState;
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                callState = CALL_STATE_INCOMING;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callState = CALL_STATE_ACTIVE;
                if (phoneState != state) {
                    callStart = SystemClock.elapsedRealtime();
                    handler.postDelayed(tick, 1000);
                }
            } else if (phoneState != TelephonyManager.CALL_STATE_IDLE) {
                callState = CALL_STATE_DISCONNECTED;
                handler.removeCallbacks(tick);
            } else {
                return;
            }
            phoneState = state;
            lastCallState = callState;
            for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    callbacks.getBroadcastItem(i).onPhoneStateChanged(callState, number);
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                number = null;
            }
        }
    };

    private final BroadcastReceiver outgoing = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
    };

    private final IPhoneService.Stub binder = new IPhoneService.Stub() {
        /** A new callback is told at once of the call under way, if there is one. */
        public void registerCallback(IPhoneServiceCallback callback) throws RemoteException {
            callbacks.register(callback);
            if (phoneState != TelephonyManager.CALL_STATE_IDLE) {
                callback.onPhoneStateChanged(lastCallState, number);
            }
        }

        public void unregisterCallback(IPhoneServiceCallback callback) {
            callbacks.unregister(callback);
        }

        public void answerRingingCall() {
            ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        }
    };

    @Override
    public void onCreate() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener,
                PhoneStateListener.LISTEN_CALL_STATE);
        registerReceiver(outgoing, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
