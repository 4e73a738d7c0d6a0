/*
 * Default list adapter for dialog items, used when the caller gives no adapter. Each row's text is
 * bound by ArrayAdapter, and the first row gets a top background while every later row gets a
 * middle one.
 */
package com.android.MiEasyMode.Common.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;

class ThemedListAdapter extends ArrayAdapter<CharSequence> {

    final CommonDialog.Builder builder;

    ThemedListAdapter(CommonDialog.Builder builder, Context context,
                      int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.builder = builder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Lets ArrayAdapter inflate or reuse the row and set its text before the background is
        // applied.
        View view = super.getView(position, convertView, parent);
        // The background is set on every call, so a recycled first row cannot keep the top style
        // at another position.
        if (position == 0) {
            view.setBackgroundDrawable(ThemeUtils.getDrawable(
                    builder.mContext, "common_dialog_top_btn_bg", -1));
        } else {
            view.setBackgroundDrawable(ThemeUtils.getDrawable(
                    builder.mContext, "common_dialog_mid_btn_bg", -1));
        }
        return view;
    }
}
