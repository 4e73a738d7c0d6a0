/*
 * For each destination, writes the text to the SMS outbox and sends it through the SIM manager
 * from the slot given as the token. It then rewrites the row's type to sent or failed by what the
 * SIM manager returned; the result is true only if every destination succeeded.
 */
package com.android.MiEasyMode.ESMS.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.MiEasyMode.MultiSimManager.SimManager;

/**
 * Sends one text to each destination: the message is put in the outbox, handed to the SIM
 * manager, then filed as sent, or as failed when the SIM manager refuses it.
 */
public class SmsMessageSender implements MessageSender {
    private final Context mContext;
    private final String[] mDests;
    private final String mBody;
    private final long mThreadId;

    public SmsMessageSender(Context context, String[] dests, String body, long threadId) {
        mContext = context;
        mDests = dests;
        mBody = body;
        mThreadId = threadId;
    }

    /** token is the SIM slot to send from: -1 any, 0 or 1. */
    public boolean sendMessage(long token) {
        boolean sent = true;
        for (String dest : mDests) {
            ContentValues values = new ContentValues();
            values.put("address", dest);
            values.put("body", mBody);
            values.put("read", 1);
            values.put("seen", 1);
            // A thread id of 0 or less is left out of the row.
            if (mThreadId > 0) {
                values.put("thread_id", mThreadId);
            }
            Uri uri = mContext.getContentResolver().insert(Uri.parse("content://sms/outbox"),
                    values);
            // Element 0 of calculateLength is the number of SMS parts. A 200-character GSM text
            // needs 2, so it is split with divideMessage and sent multipart, while a one-part text
            // is sent whole.
            boolean ok = SmsMessage.calculateLength(mBody, false)[0] > 1
                    ? SimManager.getInstance().sendMultipartTextMessage(dest, null,
                            SmsManager.getDefault().divideMessage(mBody), null, null, (int) token)
                    : SimManager.getInstance().sendTextMessage(dest, null, mBody, null, null,
                            (int) token);
            ContentValues box = new ContentValues(1);
            box.put("type", ok ? Telephony.Sms.MESSAGE_TYPE_SENT
                    : Telephony.Sms.MESSAGE_TYPE_FAILED);
            mContext.getContentResolver().update(uri, box, null, null);
            // A failure does not stop the loop: with three destinations and the second failing,
            // all three are tried and false is returned. An empty destination list returns true.
            sent &= ok;
        }
        return sent;
    }
}
