/*
 * Handles a tap on the positive button by calling the Builder's listener with BUTTON_POSITIVE,
 * then always dismissing the dialog.
 */
package com.android.MiEasyMode.Common.window;

import android.content.DialogInterface;
import android.view.View;

class PositiveButtonListener implements View.OnClickListener{
     final CommonDialog.Builder builder;
     final CommonDialog dialog;

     PositiveButtonListener(CommonDialog.Builder builder, CommonDialog dialog) {
            this.builder = builder;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The listener is read from the Builder on every tap rather than captured at creation.
            if (builder.positiveBtnClickListener != null)
                builder.positiveBtnClickListener.onClick(dialog,
                        DialogInterface.BUTTON_POSITIVE);
            dialog.dismiss();
        }
}
