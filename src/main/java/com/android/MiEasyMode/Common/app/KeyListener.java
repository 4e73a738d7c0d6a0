/*
 * Set on the popup in createOptionMenu. A menu key press while the popup shows closes it and is
 * consumed, so the menu key toggles the popup. Other keys pass on.
 */
package com.android.MiEasyMode.Common.app;

import android.view.KeyEvent;
import android.view.View;

class KeyListener implements View.OnKeyListener {

    final BaseActivity activity;

    KeyListener(BaseActivity activity) {
        this.activity = activity;
    }

    // handler menu key dispatch
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) && activity.optionMenu.isShowing()) {
            activity.optionMenu.dismiss();
            return true;
        }

        return false;
    }
}
