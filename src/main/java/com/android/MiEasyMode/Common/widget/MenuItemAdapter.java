package com.android.MiEasyMode.Common.widget;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a popup menu built from CommonMenuItems.
 */
class MenuItemAdapter extends SimpleAdapter {

    MenuItemAdapter(CommonPopupMenu menu, Context context, ArrayList<HashMap<String, Object>> data,
                    int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
