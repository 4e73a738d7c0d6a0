/*
 * Checks whether the default home-screen activity belongs to a fixed package, and returns true
 * only in that case.
 */
package com.android.MiEasyMode.Common.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.MiEasyMode.Common.app.AppLog;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final String APP_PACKAGE_NAME = "com.android.MiEasyMode";

    public static boolean existDefaultLauncherIsEasyMode(Context context){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        boolean result = false;
        final PackageManager pm = context.getPackageManager();
        // With flags 0 this resolves the home intent to the user's default home activity; when no
        // default is set, the match is the system chooser, whose package is "android", so that
        // case reports false.
        final ResolveInfo info = pm.resolveActivity(intent, 0);
        if(info.activityInfo == null) {
            result = false;
            AppLog.d(TAG, "resolveActivity--->activityInfo null");
        }else if(info.activityInfo.packageName.equals("android")) {
            result = false;
            AppLog.d(TAG, "resolveActivity--->\ufffd\ufffd\u012c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }else {
            AppLog.d(TAG, "\u012c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd" + info.activityInfo.packageName
                    + "." + info.activityInfo.name);
            // Only an exact package match sets true; any other launcher leaves the result false.
            if(info.activityInfo.packageName.equals(APP_PACKAGE_NAME)){
                result = true;
            }
        }
        return result;
    }
}
