/*
 * Handles a tap on a dialog list row by forwarding it to the Builder's item listener, if one is
 * set, and then dismissing the dialog.
 */
package com.android.MiEasyMode.Common.window;

import android.view.View;
import android.widget.AdapterView;

class ListItemClickListener implements AdapterView.OnItemClickListener {
    final CommonDialog.Builder builder;
    final CommonDialog dialog;

    ListItemClickListener(CommonDialog.Builder builder, CommonDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // The listener is read at click time, so a listener set on the Builder after create()
        // still applies.
        if (builder.mOnItemClickListItemListener != null) {
            builder.mOnItemClickListItemListener.onItemClick(parent, view, position, id);
        }
        // The dialog closes after every tap, even when no listener is set.
        dialog.dismiss();
    }
}
