/*
 * Static helpers for the message screens, each passing its call on to one place. Time formatting
 * and the SDK level come from other app helpers, and the default-SMS queries use the platform
 * Telephony API. MMS storage goes to PduPersister, with its failure turned into null, and bitmaps
 * and dialogs come from resources and CommonDialog. No method keeps state, so they can be called
 * in any order.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.EContacts.CountactUtils;
import com.android.MiEasyMode.MissCallAlert.ReflectionUtils;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

/**
 * Helpers of the message screens.
 */
public class MessageUtils {
    private static final String TAG = "ESMS/MessageUtils";

    public interface ResizeImageResultCallback {
        void onResizeResult(PduPart part, boolean append);
    }

    public static String formatTimeStampString(Context context, long when) {
        return ReflectionUtils.formatTimeStampString(context, when);
    }

    public static int getBulidVersionSdkInt() {
        return CountactUtils.getBulidVersionSdkInt();
    }

    public static String getDefaultSmsPackage(Context context) {
        // Read fresh on each call, since the user can pick another default app at any time.
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    /** Asks the user to make pkg the default SMS app. */
    public static void setDefaultSmsApp(Context context, String pkg) {
        // The switch takes effect only if the user accepts the system prompt. The activity is
        // started without a result, so a caller must ask getDefaultSmsPackage again to learn the
        // outcome.
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, pkg);
        context.startActivity(intent);
    }

    /**
     * Read reports (status, e.g. 129 deleted without being read) would go out through the MMS
     * service for the unread MMS of the threads (null: all) that asked for one; this build has no
     * such service, so only the callback runs, on the caller's (UI) thread.
     */
    public static void handleReadReport(Context context, Collection<Long> threadIds, int status,
            Runnable callback) {
        callback.run();
    }

    /** Stores the MMS at dest; null when it cannot be stored. */
    public static Uri persist(Context context, SendReq sendReq, Uri dest, boolean createThreadId,
            boolean groupMmsEnabled, HashMap<Uri, InputStream> preOpenedFiles) {
        try {
            // Only MmsException is caught and turned into a logged null; any other exception from
            // the persister reaches the caller.
            return PduPersister.getPduPersister(context).persist(sendReq, dest, createThreadId,
                    groupMmsEnabled, preOpenedFiles);
        } catch (MmsException e) {
            AppLog.e(TAG, "persist failed", e);
            return null;
        }
    }

    public static Bitmap readBitmap(Context context, int resId) {
        // decodeResource gives null when the resource cannot be decoded as an image.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        // OK gets no listener, so pressing it runs no code of this class.
        new CommonDialog.Builder(context, 1).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
