/*
 * Handles a tap on the negative button by calling the Builder's listener with BUTTON_NEGATIVE,
 * then always dismissing the dialog.
 */
package com.android.MiEasyMode.Common.window;

import android.content.DialogInterface;
import android.view.View;

class NegativeButtonListener implements android.view.View.OnClickListener {
    final CommonDialog.Builder builder;
    final CommonDialog dialog;


    NegativeButtonListener(CommonDialog.Builder builder, CommonDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        // A null listener still lets the tap close the dialog.
        if (builder.negativeBtnClickListener != null) {
            builder.negativeBtnClickListener.onClick(dialog,
                    DialogInterface.BUTTON_NEGATIVE);
        }
        dialog.dismiss();
    }
}
