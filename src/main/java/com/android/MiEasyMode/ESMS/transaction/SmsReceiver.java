/*
 * Joins the parts of a received SMS into one body, finds or creates its inbox row, refreshes the
 * unread count and notification, and opens the pop-up on that row's URI. Only the default SMS app
 * may write to the provider, so this app inserts the row itself only when it holds that role;
 * otherwise it looks up the row the default app filed.
 */
package com.android.MiEasyMode.ESMS.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * A received SMS (its parts, from one sender): filed in the inbox by the default messaging app
 * (this app when the user chose it), then the unread notification is updated and the
 * new-message pop-up shows it.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Parts arrive in order, so appending their bodies rebuilds the full text. The sender is
        // read from the first part, so at least one part is expected.
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            body.append(part.getMessageBody());
        }
        String address = parts[0].getOriginatingAddress();
        Uri uri = null;
        if (context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", body.toString());
            uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        } else {
            // The default messaging app has filed it: the sender's newest inbox message.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[] { "_id" }, "address=?", new String[] { address }, "_id DESC");
            if (cursor != null) {
                // Takes the newest row by _id for that address. If none is found the uri stays
                // null and no pop-up is shown, though the count is still refreshed.
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(Uri.parse("content://sms"),
                            cursor.getLong(0));
                }
                cursor.close();
            }
        }
        MessagingNotification.blockingUpdateNewMessageIndicator(context, true, false);
        if (uri != null) {
            MessagingNotification.showNewMessageDialog(context, uri);
        }
    }
}
