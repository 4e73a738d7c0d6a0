package com.android.MiEasyMode.ESMS.transaction;

import android.app.NotificationManager;
import android.content.Context;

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

    private static NotificationManager sNotificationManager;

    public static void init(Context context) {
        sNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Cancels every message notification; notifications of other modules stay. */
    public static void cancelAllNotify(Context context) {
        NotificationManager nm = sNotificationManager != null ? sNotificationManager
                : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        nm.cancel(DOWNLOAD_FAILED_NOTIFICATION_ID);
        nm.cancel(MESSAGE_FAILED_NOTIFICATION_ID);
    }
}
