/*
 * Keeps the messages module's three status-bar notifications in step with the providers. It counts
 * unread inbox SMS and MMS, or failed SMS, shows that count under a fixed id, and cancels the id
 * when the count is 0. Counting queries the provider on the calling thread, so the non-blocking
 * variant runs the same work on a new thread. The manager cached by init is used only by
 * cancelAllNotify; every other path asks the context for the service. The failed-send notification
 * carries a boolean extra that the opened screen reads back through isFailedToDeliver.
 */
package com.android.MiEasyMode.ESMS.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

/**
 * The status-bar notifications of the messages module. Each kind has a fixed id, which the screens
 * also use to cancel it.
 */
public class MessagingNotification {
    /** New (unread) messages. */
    private static final int NOTIFICATION_ID = 239;
    /** An MMS that failed to download. */
    private static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 135;
    /** A message that failed to be delivered. */
    private static final int MESSAGE_FAILED_NOTIFICATION_ID = 987;

    /** Set on the intent of the failed-send notification, read back by isFailedToDeliver. */
    private static final String EXTRA_FAILED_SEND = "undelivered_flag";
    /** Set on the intent of the failed-download notification, read back by isFailedToDownload. */
    private static final String EXTRA_FAILED_DOWNLOAD = "failed_download_flag";

    /**
     * Class names are appended to this prefix and set with the context's own package, so the
     * targets are screens of this app.
     */
    private static final String UI = "com.android.MiEasyMode.ESMS.ui.";

    private static NotificationManager sNotificationManager;

    public static void init(Context context) {
        sNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Cancels every message notification; notifications of other modules stay. */
    public static void cancelAllNotify(Context context) {
        // Falls back to the context's service when init has not run, so cancelling works either
        // way.
        NotificationManager nm = sNotificationManager != null ? sNotificationManager
                : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        nm.cancel(DOWNLOAD_FAILED_NOTIFICATION_ID);
        nm.cancel(MESSAGE_FAILED_NOTIFICATION_ID);
    }

    public static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(notificationId);
    }

    /** As blockingUpdateNewMessageIndicator, on a worker thread. */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final boolean isNew, final boolean isStatusMessage) {
        // Each call starts its own thread, so two quick calls can finish in either order; both
        // write the same count field and the same notification id.
        new Thread(new Runnable() {
            public void run() {
                blockingUpdateNewMessageIndicator(context, isNew, isStatusMessage);
            }
        }).start();
    }

    /**
     * Counts the unread received messages into LauncherApplication.unReadSMScount and shows that
     * count in the new-messages notification, or cancels it at 0. isNew and isStatusMessage would
     * ask for an alert on a message just come; no caller asks for one.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew,
            boolean isStatusMessage) {
        // Example: 2 unread SMS and 1 unread MMS give 3, which is stored and formatted into the
        // notification text.
        int count = count(context, "content://sms/inbox") + count(context, "content://mms/inbox");
        LauncherApplication.unReadSMScount = count;
        if (count == 0) {
            cancelNotification(context, NOTIFICATION_ID);
        } else {
            notify(context, NOTIFICATION_ID, R.string.new_messages_notification, count,
                    new Intent().setClassName(context, UI + "ConversationList"));
        }
    }

    /**
     * Shows the number of messages whose sending failed, or cancels the notification at 0. The
     * notification opens the thread of the newest of them.
     */
    public static void updateSendFailedNotification(Context context) {
        // Sorted newest first, so row 0 holds the thread of the latest failure while getCount
        // gives the total. For example, 4 failures show 4 and open the newest one's thread.
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/failed"),
                new String[] { "thread_id" }, null, null, "date DESC");
        // A null cursor leaves any notification already shown as it is.
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
                return;
            }
            notify(context, MESSAGE_FAILED_NOTIFICATION_ID, R.string.send_failed_notification,
                    c.getCount(), new Intent().setClassName(context, UI + "MessageThreadList")
                            .setData(Uri.parse("content://mms-sms/conversations/" + c.getLong(0)))
                            .putExtra(EXTRA_FAILED_SEND, true));
        } finally {
            c.close();
        }
    }

    /** Pops up the message just received at msgUri (DialogModeActivity; it queues them). */
    public static void showNewMessageDialog(Context context, Uri msgUri) {
        context.startActivity(new Intent("com.android.MiEasyMode.ESMS.dialogmode.NEWMSGNOTIFY")
                .putExtra("com.android.MiEasyMode.ESMS.transaction.new_msg_uri",
                        msgUri.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A null intent, or one without the extra, reads as false.
     */
    public static boolean isFailedToDeliver(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FAILED_SEND, false);
    }

    public static boolean isFailedToDownload(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FAILED_DOWNLOAD, false);
    }

    /** The unread messages of a box. */
    private static int count(Context context, String uri) {
        // Counts rows with read=0 only. A null cursor counts as 0, so one box failing to answer
        // does not stop the sum.
        Cursor c = context.getContentResolver().query(Uri.parse(uri), new String[] { "_id" },
                "read=0", null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static void notify(Context context, int id, int textId, int count, Intent intent) {
        // These flags replace any the caller set, so an open copy of the target screen is brought
        // forward rather than stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pending intent's request code is the notification id, so each kind keeps its own
        // pending intent. FLAG_UPDATE_CURRENT swaps in the new extras and data when it is shown
        // again.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.esms_app_label))
                .setContentText(context.getString(textId, count))
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(id, notification);
    }
}
