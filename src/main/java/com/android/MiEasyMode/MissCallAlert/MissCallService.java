/*
 * Reads new missed calls from the call log on a background HandlerThread. It adds contact names,
 * keeps one entry per number, and hands the list to MissCallAlert through its static setter. Each
 * start posts a delayed query message carrying the start id. The handler then starts the alert
 * activity when the list is not empty and stops the service with that id. The list is written from
 * the handler thread and read by the activity on the main thread through the shared static field.
 */
package com.android.MiEasyMode.MissCallAlert;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.MiEasyMode.Common.app.AppLog;

import java.util.ArrayList;

public class MissCallService extends Service {
    private static final String TAG = "MissCallService";
    private static final boolean DBG = true;
    private Application mApplication;
    private ContentResolver mCR;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private static final int MESSAGE_SHOW_DIALOG = 100;
    private static final int MESSAGE_QUERY_CALL_LOG = 10;

    static final String[] PHONES_PROJECTION = new String[] {
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID
    };

    /**
     * Call-log number values for unknown, private and payphone callers. getNotificationInfo turns
     * them into a null number.
     */
    public static final String UNKNOWN_NUMBER = "-1";
    public static final String PRIVATE_NUMBER = "-2";
    public static final String PAYPHONE_NUMBER = "-3";

    public static final String[] CALL_LOG_PROJECTION = new String[] {
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.TYPE
    };

    public static class NotificationInfo {
        public String name;
        public String number;
        public String type;
        public long date;

        @Override
        public boolean equals(Object o) {
            // Equality uses only the number, and TextUtils.equals treats two nulls as equal.
            // removeRepeated relies on this, so all hidden-number entries collapse into one.
            return TextUtils.equals(number, ((NotificationInfo) o).number);
        }
    }

    /**
     * Posts a query one second later with the start id in arg1. It does not query at once, so the
     * handler thread does all provider access.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.v(TAG, "onStartCommand() "
                + "Intent received: " + intent);
        /**
         * Query the missed calls after a delay of one second
         */
        mServiceHandler.sendMessageDelayed(
                mServiceHandler.obtainMessage(MESSAGE_QUERY_CALL_LOG, startId, 0), 1000);
        // If the process is killed, the service is not restarted; the next broadcast starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        if (DBG)
            AppLog.d(TAG, "onCreate()");
        mCR = getContentResolver();
        createQueryHandlerThread();
    }

    /**
     * Create a handler thread for querying the call log and the contacts.
     */
    public void createQueryHandlerThread() {
        // Background-priority thread whose looper runs ServiceHandler. Call-log and contact
        // queries stay off the main thread.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        if (DBG)
            AppLog.d(TAG, "createQueryHandlerThread() done");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (DBG)
            AppLog.v(TAG, "onDestroy()");
        // Stops the handler thread; queued delayed queries that have not run yet are dropped.
        mServiceLooper.quit();
    }

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        private final NotificationInfo getNotificationInfo(Cursor cursor) {
            NotificationInfo n = new NotificationInfo();
            n.name = null;
            n.number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
            n.type = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
            n.date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
            if (n.number.equals(UNKNOWN_NUMBER)
                    || n.number.equals(PRIVATE_NUMBER)
                    || n.number.equals(PAYPHONE_NUMBER)) {
                n.number = null;
            }
            if (DBG)
                AppLog.e(TAG, "NotificationInfo constructed for number: " + n.number);
            return n;
        }

        /**
         * @return New missed calls, without repeated numbers
         */
        private ArrayList<NotificationInfo> queryCallLog() {
            ArrayList<NotificationInfo> arr = new ArrayList<NotificationInfo>();
            ArrayList<String> numbers = new ArrayList<String>();

            final int MISSED_TYPE = CallLog.Calls.MISSED_TYPE;
            // Selects only missed calls still flagged new, so calls that MissCallAlert marked read
            // are left out.
            StringBuilder where = new StringBuilder("type=").append(MISSED_TYPE).append(" AND new=1");
            Cursor cursor = mCR.query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION,
                    where.toString(), null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (DBG)
                AppLog.e(TAG, "query contacts cursor.getCount(): " + cursor.getCount());

            while (cursor.moveToNext()) {
                NotificationInfo n = getNotificationInfo(cursor);
                    if (DBG)
                        AppLog.e(TAG, "query contacts for number: " + n.number);
                    queryContactName(n);
                    arr.add(n);
            }
            cursor.close();
            // With the call log's default sort order, newest first, the first entry kept per
            // number is its latest missed call.
            return removeRepeated(arr);
        }

        private String queryContactName(NotificationInfo n) {
            String notificationName = null;
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(n.number));
            Cursor cursor = mCR.query(
                    uri,
                    PHONES_PROJECTION,
                    null, null, ContactsContract.PhoneLookup.NUMBER);

            // Uses the first phone-lookup match. With no match, name stays null and the list row
            // hides its name field.
            if (cursor.moveToFirst()) {
                n.name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                if (DBG)
                    AppLog.e(TAG, "contact :" + n.name + " found for phone: " + n.number);
            }
            cursor.close();
            return notificationName;
        }

        private ArrayList<NotificationInfo> removeRepeated(
                ArrayList<NotificationInfo> arr) {
            ArrayList<NotificationInfo> tmpArr = new ArrayList<NotificationInfo>();
            for (int i = 0; i < arr.size(); i++) {
                // contains uses NotificationInfo.equals, so this keeps the first entry per number.
                // For example, numbers A, B, A produce A, B, and the cost is quadratic in the list
                // size.
                if (!tmpArr.contains(arr.get(i))) {
                    tmpArr.add(arr.get(i));
                    AppLog.e(TAG, "++++arr.get(i).number=" + arr.get(i).number);
                } else {
                    AppLog.e(TAG, "++++ repeat arr.get(i).number=" + arr.get(i).number);
                }
            }

            return tmpArr;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_QUERY_CALL_LOG:
                    // Replaces the shared list on every query, including with an empty list. The
                    // activity then finishes in onStart if it is already open.
                    MissCallAlert.setCallLogData(queryCallLog());
                if (!MissCallAlert.isCallLogListEmpty()) {
                    Intent intent = new Intent(MissCallService.this, MissCallAlert.class);
                    // Required when starting an activity from a service context, which has no task
                    // of its own.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MissCallService.this.startActivity(intent);
                }
                    // Stops once the query of the latest start has run.
                    stopSelf(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }
}
