/*
 * Stand-in for the companion app's service (action com.android.MiEasyModeAPI.MiEasyModeAPIService),
 * a system app on the device that sets the default home, turns the status bar on and off and
 * clears the phone's missed-call notification. Here it keeps the home and the status-bar state,
 * and cancels the missed-call notification (tag and id below) in NotificationManager.
 */
package com.android.MiEasyModeAPI;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MiEasyModeAPIService extends Service {
    public static final String MISSED_CALL_TAG = "missed_call";
    public static final int MISSED_CALL_ID = 1;

    private String defaultHomePackage;
    private String defaultHomeClass;
    private boolean statusBarEnabled = true;

    private final IAPPService.Stub binder = new IAPPService.Stub() {
        public boolean setDefaultLauncher(String packageName, String className) {
            defaultHomePackage = packageName;
            defaultHomeClass = className;
            return true;
        }

        public void reenableStatusBar() {
            statusBarEnabled = true;
        }

        public void disableStatusBar() {
            statusBarEnabled = false;
        }

        public void removeMissedCallNotifications() {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(MISSED_CALL_TAG, MISSED_CALL_ID);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public String getDefaultHomePackage() {
        return defaultHomePackage;
    }

    public String getDefaultHomeClass() {
        return defaultHomeClass;
    }

    public boolean isStatusBarEnabled() {
        return statusBarEnabled;
    }
}
