package com.android.MiEasyMode.ESMS.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * A received SMS (its parts, from one sender): filed in the inbox, then the unread notification is
 * updated and the new-message pop-up shows it.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            body.append(part.getMessageBody());
        }
        ContentValues values = new ContentValues();
        values.put("address", parts[0].getOriginatingAddress());
        values.put("body", body.toString());
        Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        MessagingNotification.blockingUpdateNewMessageIndicator(context, true, false);
        MessagingNotification.showNewMessageDialog(context, uri);
    }
}
