package com.android.MiEasyMode.Common.widget;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a popup menu built from plain texts.
 */
class MenuTextAdapter extends SimpleAdapter {

    MenuTextAdapter(CommonPopupMenu menu, Context context, ArrayList<HashMap<String, Object>> data,
                    int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
