/*
 * Set on the popup option menu. It turns the clicked position into the menu's item id and passes
 * that id to onOptionMenuItemClick, skipping position -1. It then closes the popup whether or not
 * an item was reported.
 */
package com.android.MiEasyMode.Common.app;

import android.view.View;
import android.widget.AdapterView;

class PopupItemClickListener implements AdapterView.OnItemClickListener {

    final BaseActivity activity;

    PopupItemClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        if (position != -1) {
            int itemId = activity.optionMenu.getItemIdAt(position);
            this.activity.onOptionMenuItemClick(itemId);
        }

        if (activity.optionMenu.isShowing()) {
            activity.optionMenu.dismiss();
        }
    }
}
