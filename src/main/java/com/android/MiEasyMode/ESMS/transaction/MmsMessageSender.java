/*
 * Hands a stored MMS to the platform's SmsManager by its content URI, then moves the stored row to
 * the sent box through the provider.
 */
package com.android.MiEasyMode.ESMS.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

/**
 * Sends a stored MMS: it is handed to the host's MMS service, and the provider files it as sent.
 */
public class MmsMessageSender implements MessageSender {
    private final Context mContext;
    private final Uri mMessageUri;

    /** messageSize is not needed: the service reads the stored message. */
    public MmsMessageSender(Context context, Uri msgUri, long messageSize) {
        mContext = context;
        mMessageUri = msgUri;
    }

    public boolean sendMessage(long token) {
        // The pending intents are null, so no result of the send comes back. The row is marked
        // sent right after the hand-over, and the method returns true unless a call throws.
        SmsManager.getDefault().sendMultimediaMessage(mContext, mMessageUri, null, null, null);
        ContentValues values = new ContentValues(1);
        values.put("msg_box", Telephony.Mms.MESSAGE_BOX_SENT);
        mContext.getContentResolver().update(mMessageUri, values, null, null);
        return true;
    }
}
