/*
 * Watches package broadcasts for the speech engine package. When that package is removed, it asks
 * the application to release its TtsManager. Install and replacement events for it are only
 * logged.
 */
package com.android.MiEasyMode.speechService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher.LauncherApplication;

public class TtsPackageReceiver extends BroadcastReceiver {
    private static final String TAG = "TTS/TtsPackageReceiver";
    private static final String TTS_PACKAGE = "com.iflytek.tts";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getPackageManager();
        Uri uri = intent.getData();
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the package name.
        String packageName = uri.getSchemeSpecificPart();
        AppLog.d(TAG,
                "onReceive......intent.getAction()" + intent.getAction()
                        + "   packageName=" + packageName);

        // Broadcasts for every other package are ignored.
        if (packageName.equals(TTS_PACKAGE)) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                AppLog.d(TAG, "onReceive...ACTION_PACKAGE_ADDED..");
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                AppLog.d(TAG, "onReceive...ACTION_PACKAGE_REMOVED..");
                // Of the three actions, only removal does more than log, calling the application's
                // release routine for the shared TtsManager.
                LauncherApplication.getApplication().ReleaseTtsManager();
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                AppLog.d(TAG, "onReceive...ACTION_PACKAGE_REPLACED..");
            }
        }
    }
}
