/*
 * Handles a tap on the neutral button by calling the Builder's listener with BUTTON_NEUTRAL, then
 * always dismissing the dialog.
 */
package com.android.MiEasyMode.Common.window;

import android.content.DialogInterface;
import android.view.View;

class NeutralButtonListener implements View.OnClickListener {

    final CommonDialog.Builder builder;
    final CommonDialog dialog;

    NeutralButtonListener(CommonDialog.Builder builder, CommonDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The listener is looked up on each tap, and a null one is skipped.
        if (builder.neutralBtnClickListener != null) {
            builder.neutralBtnClickListener.onClick(dialog,
                    DialogInterface.BUTTON_NEUTRAL);
        }
        dialog.dismiss();

    }
}
