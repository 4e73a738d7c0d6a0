/*
 * Shows a dialog listing the missed calls in the static sCallLog, which MissCallService fills from
 * a background thread before starting this activity. The activity window itself is transparent, so
 * only the dialog is seen. Tapping an entry calls the number back, with a SIM picker when two SIMs
 * are ready, and marks missed calls as read. The ignore button marks them read, clears the list
 * and finishes. onCreate and onNewIntent build or reuse and show the dialog, onStart refreshes the
 * adapter and finishes on an empty list, and onDestroy dismisses the dialog and clears the shared
 * list.
 */
package com.android.MiEasyMode.MissCallAlert;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.util.ArrayList;

public class MissCallAlert extends BaseActivity {
    private static final String TAG = "MissCallAlert";
    private static final boolean DBG = true;
    private MissCallLogAdapter mAdapter;
    private CommonDialog mDialog;

    /**
     * Labels for the SIM picker built by showDialog. Index 0 and 1 match the slot values 0 and 1
     * passed to EDialUtils.dialPress. They are read through the application context when each
     * activity instance is built.
     */
    private String[] items = {
            LauncherApplication.getApplication().getApplicationContext()
                    .getResources()
                    .getString(
                            R.string.edial_dial_press_sim1),
            LauncherApplication
                    .getApplication()
                    .getApplicationContext()
                    .getResources()
                    .getString(
                            R.string.edial_dial_press_sim2)
    };

    /**
     * Missed calls to show, filled in by MissCallService.
     */
    static ArrayList<MissCallService.NotificationInfo> sCallLog = null;

    /**
     * Runs when a missed-call row is tapped. It dials first, because callBack may already finish
     * the activity, and then clears the missed-call state so the same calls are not reported
     * again.
     */
    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            MissCallService.NotificationInfo n = (MissCallService.NotificationInfo) mAdapter
                    .getItem(position);
            AppLog.e(TAG, "onItemClick() n.number = " + n.number);
            callBack(n.number);
            cancelMissedCallsNotification();
        }
    };

    @Override
    protected void onCreateMiOptionsMenu() {

    }

    @Override
    protected void onPrepareMiOptionsMenu() {

    }

    @Override
    protected void onOptionMenuItemClick(int itemId) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep this Activity invisible
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Alpha 0 hides this activity's own window; the dialog has its own window and stays
        // visible.
        params.alpha = 0;
        window.setAttributes(params);

        AppLog.e(TAG, "onCreate()");
        // May call finish() at once when no missed calls are stored, in which case no dialog is
        // created.
        notifyMissedCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.e(TAG, "onDestroy()");

        /**
         * Removes the created dialog, in case it's still there
         */
        dismissDialog();
        // Clearing the shared list here means a later service run rebuilds it from the call log
        // instead of showing stale entries.
        setCallLogData(null);
        mDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.e(TAG, "onStart()");
        /**
         * Make the data list up-to-date
         */
        mAdapter.changeData(sCallLog);
        /**
         * sCallLog may have been set to null in the meantime
         */
        if (isCallLogListEmpty()) {
            // onStart can find the list empty after the ignore button or onDestroy has cleared
            // sCallLog.
            AppLog.e(TAG, "---onStart---Misscall log isEmpty---");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.e(TAG, "OnNewIntent()");
        /**
         * Show the dialog again for the new intent
         */
        notifyMissedCall();
        /**
         * Make the data list up-to-date
         */
        mAdapter.changeData(sCallLog);
    }

    @Override
    protected void onBottomMenuItemClick(int itemId) {

    }

    /**
     * Shows the missed-call dialog, or finishes when there is nothing to show. The dialog and
     * adapter are built only on the first call. Later calls, from onNewIntent, reuse them, and the
     * caller then refreshes the adapter data.
     */
    private void notifyMissedCall() {
        if (sCallLog != null) {
            AppLog.e(TAG, "notifyMissedCall() sCallLog size = "
                    + sCallLog.size());
        }
        /**
         * If there are no miss calls, finish without showing the dialog
         */
        if (isCallLogListEmpty()) {
            // unable to find any miss call
            AppLog.e(TAG, "notifyMissedCall()  No miss call, finish this activity");
            finish();
            return;
        }
        if (null == mDialog) {
            createDialog();
        }

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean isFinish = false;
                // The back key dismisses the dialog, finishes the activity and returns true to
                // consume the key. Any other key returns false, so the dialog handles it normally.
                if (keyCode == KeyEvent.KEYCODE_BACK && isFinish == false) {
                    mDialog.dismiss();
                    isFinish = true;
                    finish();
                }
                return isFinish;
            }
        });

        mDialog.show();
    }

    /* *
    * Create the dialog object and init related view.
    */
    private void createDialog() {
        // The adapter holds the same list object as sCallLog, so it is empty exactly when the
        // shared list is empty at this moment.
        initAdpter();
        if (mAdapter.isEmpty()) {
            // unable to find any miss call
            finish();
        } else {
            MissCallOnClickListener ignoreListener = new MissCallOnClickListener();
            mDialog = new CommonDialog.Builder(this)
                    .setTitle(R.string.edial_miss_call_dialog_title)
                    .setAdapter(mAdapter, mListItemClickListener)
                    .setPositiveButton(
                            R.string.edial_ignor_call,
                            ignoreListener).create();
            // Touches outside do not close the dialog, so it only closes through a row, the ignore
            // button or the back key.
            mDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void dismissDialog() {
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }

    /**
     * Init the adapter
     */
    private void initAdpter() {
        mAdapter = new MissCallLogAdapter(this,
                sCallLog);
    }

    /**
     * Called by MissCallService from its handler thread and by this activity. The list is shared
     * through this static field without copying.
     */
    public static void setCallLogData(ArrayList<MissCallService.NotificationInfo> callLog) {
        sCallLog = callLog;
    }

    /**
     * Treats both null and a zero-size list as empty, so callers need no separate null check.
     */
    public static boolean isCallLogListEmpty() {
        return sCallLog == null || sCallLog.size() <= 0;
    }

    private class MissCallOnClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive (ignore) button is handled; the log text names the negative
            // button, but the case is BUTTON_POSITIVE.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AppLog.e(TAG, "BUTTON_NEGATIVE ignor call");
                    cancelMissedCallsNotification();
                    /**
                     * Make the data list up-to-date
                     */
                    if (null != mAdapter) {
                        mAdapter.changeData(null);
                    }
                    // Clears the shared list as well as the adapter, so a later onStart or
                    // onNewIntent sees an empty list.
                    MissCallAlert.sCallLog = null;
                    finish();
                    break;
            }
        }
    }

    private void cancelMissedCallsNotification() {
        // Use the ContentProvider function
        {
            ContentValues values = new ContentValues();
            // Marks every new missed call as old and read. The service query selects only new
            // missed calls (new=1), so these rows drop out of later queries.
            values.put(CallLog.Calls.NEW, 0);
            values.put(CallLog.Calls.IS_READ, 1);
            StringBuilder where = new StringBuilder();
            where.append(CallLog.Calls.NEW);
            where.append(" = 1 AND ");
            where.append(CallLog.Calls.TYPE);
            where.append(" = ?");
            this.getContentResolver().update(
                    CallLog.Calls.CONTENT_URI, values, where.toString(),
                    new String[] {
                            Integer.toString(CallLog.Calls.MISSED_TYPE)
                    });
        }

        // Use the ITelephony function
        {
            // Calls the hidden TelephonyManager.getITelephony and then
            // ITelephony.cancelMissedCallsNotification through reflection to clear the system
            // missed-call notification. invokeMethod logs reflection failures and returns null
            // rather than throwing them.
            Object telePhonyObj = ReflectionUtils.invokeMethod(
                    TelephonyManager.class,
                    this.getSystemService(Context.TELEPHONY_SERVICE),
                    "getITelephony",
                    null,
                    null);
            try {
                ReflectionUtils.invokeMethod(Class
                        .forName("com.android.internal.telephony.ITelephony"),
                        telePhonyObj,
                        "cancelMissedCallsNotification", null, null);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                AppLog.e(TAG, "Class.forName ClassNotFoundException e = " + e);
            }
        }
    }

    private void callBack(String number) {
        AppLog.e(TAG, "callBack() number = " + number);
        // In effect this is true only when the device is multi-SIM and at least two SIMs are
        // ready. For example, a multi-SIM phone with one ready SIM takes the else branch and dials
        // directly.
        if (EDialUtils.isMultiSim()
                && (!EDialUtils.isMultiSim() || EDialUtils
                        .simReadyCount() >= 2)) {
            showDialog(number);
            AppLog.e(TAG, "callBack isMultiSim =true ");
        } else {
            // Direct dial without a SIM choice. The activity finishes right after.
            EDialUtils.dialPress(MissCallAlert.this,
                    number,
                    -100);
            finish();
        }
    }

    private void showDialog(final String number) {
        new CommonDialog.Builder(this).setTitle(
                LauncherApplication.getApplication()
                        .getApplicationContext().getResources()
                        .getString(R.string.edial_dial_press))
                .setItems(items, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Row 0 dials with slot value 0 and row 1 with slot value 1, following the
                        // order of items. Each choice finishes the activity.
                        switch (position) {
                            case 0:
                                EDialUtils.dialPress(MissCallAlert.this,
                                        number,
                                        0);
                                finishActivity();
                                break;
                            case 1:
                                EDialUtils.dialPress(MissCallAlert.this,
                                        number,
                                        1);
                                finishActivity();
                                break;
                            default:
                                break;

                        }
                    }

                })
                .setNegativeButton(
                        LauncherApplication.getApplication()
                                .getApplicationContext()
                                .getResources()
                                .getString(R.string.contacts_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancelling also finishes the activity, so the transparent window
                                // does not stay after the picker closes.
                                dialog.dismiss();
                                finishActivity();
                            }

                        }).show();

    }

    private void finishActivity() {
        finish();
    }
}
