/*
 * Shared by every bottom item view. It reports the clicked view's id to onBottomMenuItemClick,
 * then closes the popup option menu if it is open.
 */
package com.android.MiEasyMode.Common.app;

import android.view.View;

class BottomMenuClickListener implements View.OnClickListener {

    final BaseActivity activity;

    BottomMenuClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBottomMenuItemClick(v.getId());
        if (this.activity.optionMenu.isShowing()) {
            this.activity.optionMenu.dismiss();
        }
    }
}
