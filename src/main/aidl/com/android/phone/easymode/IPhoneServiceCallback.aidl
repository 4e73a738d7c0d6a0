package com.android.phone.easymode;

/** Told of the call's state, with its number, and of its elapsed time. */
interface IPhoneServiceCallback {
    void onCallTimeChanged(String elapsedTime);
    void onPhoneStateChanged(int callState, String number);
}
