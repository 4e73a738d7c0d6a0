/*
 * Dialog base class that picks its theme from a stored font-size setting and removes the window
 * title. Subclasses supply their content through onCreateContentView, which onCreate calls right
 * after the platform setup.
 */
package com.android.MiEasyMode.Common.window;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;
import com.android.MiEasyMode.Common.app.AppLog;

public abstract class BaseDialog extends Dialog {

    /**
     * Preferences file and key that hold the font setting, read in private mode.
     */
    private static final String DESKTOP_SETTINGS_PEFERENCE = "PREFERENCE_DESKTOP_SETTINGS";
    private static final String SETTINGS_FONT = "Settings_Font";

    public BaseDialog(Context context) {
        // The theme is computed by a static method because no instance exists yet when the super
        // constructor needs it.
        super(context, getCustemTheme(context));
        // The platform requires features to be requested before any content is added, so this is
        // done in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static int getCustemTheme(Context context) {
        // Stays -1 when the theme lookup throws.
        int theme = -1;

        String[] sSettingsFont = new String[]{"BIG", "NORMAL", "SMALL"};
        // A missing key falls back to "NORMAL".
        String sFont = context.getSharedPreferences(DESKTOP_SETTINGS_PEFERENCE,
                Context.MODE_PRIVATE).getString(SETTINGS_FONT,
                sSettingsFont[1]);

        try {
            if (sFont.equals(sSettingsFont[0])) {
                theme = ThemeUtils.getStyleTheme(context, "em_theme_large");
            } else if (sFont.equals(sSettingsFont[1])) {
                theme = ThemeUtils.getStyleTheme(context, "em_theme_normal");
            } else {
                theme = ThemeUtils.getStyleTheme(context, "em_theme_small");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.d("CountactUtils", "=== getMyTheme theme=" + theme);

        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateContentView(savedInstanceState);
    }

    protected abstract void onCreateContentView(Bundle savedInstanceState);
}
