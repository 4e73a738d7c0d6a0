package com.android.phone.easymode;

import com.android.phone.easymode.IPhoneServiceCallback;

/** The phone app's easy-mode service: answers the ringing call and reports the call to callbacks. */
interface IPhoneService {
    void registerCallback(IPhoneServiceCallback callback);
    void unregisterCallback(IPhoneServiceCallback callback);
    void answerRingingCall();
}
