/*
 * Builds a context for a fixed package, falling back to the caller's own context when that package
 * is missing, and applies a font-size theme to it. The theme comes from getCustemTheme, which maps
 * a stored preference to one of three style names and resolves that style's id.
 */
package com.android.MiEasyMode.Common.Theme.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.android.MiEasyMode.Common.app.AppLog;

public class ThemeManager {

    private static String remotePackageName = "com.android.MiEasyMode";
    private Context mRemoteContext;
    private Resources remoteResources;

    public ThemeManager(Context context) {
        try {
            mRemoteContext = context.createPackageContext(remotePackageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mRemoteContext = context;
        }
        mRemoteContext.setTheme(getCustemTheme(context));
        remoteResources = mRemoteContext.getResources();
        Log.i("ThemeManager", "mRemotePackageName=" + remotePackageName
                + ", mRemoteContext=" + mRemoteContext + ",mRemoteRes="
                + remoteResources);
    }

    /**
     * Reads Settings_Font from the desktop settings preferences, defaulting to NORMAL: BIG selects
     * the large style, NORMAL the normal one, and any other value, including SMALL or an unknown
     * string, the small one. getIdentifier returns 0 when the style is absent, so -1 remains only
     * if the lookup throws.
     */
    public int getCustemTheme(Context context) {
        String[] FONT_SIZE_LIST = {"BIG", "NORMAL", "SMALL"};
        String currentTheme = context.getSharedPreferences(
                "PREFERENCE_DESKTOP_SETTINGS", android.content.Context.MODE_PRIVATE)
                .getString("Settings_Font", FONT_SIZE_LIST[1]);
        int theme = -1;
        Resources res = context.getResources();
        try {
        if (currentTheme.equals(FONT_SIZE_LIST[0])) {
            theme = res
                    .getIdentifier("em_theme_large", "style", remotePackageName);
        } else if (currentTheme.equals(FONT_SIZE_LIST[1])) {
            theme = res.getIdentifier("em_theme_normal", "style",
                    remotePackageName);
        } else {
            theme = res.getIdentifier("em_theme_small", "style",
                    remotePackageName);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.d("CountactUtils", "=== getMyTheme theme="
                + theme);
        return theme;
    }
}
