package com.android.MiEasyModeAPI;

/** The companion app's service, bound by action com.android.MiEasyModeAPI.MiEasyModeAPIService. */
interface IAPPService {
    boolean setDefaultLauncher(String packageName, String className);
    void reenableStatusBar();
    void disableStatusBar();
    void removeMissedCallNotifications();
}
