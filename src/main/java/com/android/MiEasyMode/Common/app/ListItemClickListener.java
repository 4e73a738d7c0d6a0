/*
 * Forwards item clicks to the activity's onListItemClick. It casts the source to ListView, so it
 * must only be attached to a ListView or the cast throws.
 */
package com.android.MiEasyMode.Common.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ListItemClickListener implements AdapterView.OnItemClickListener {

    final BaseListActivity activity;

    ListItemClickListener(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        this.activity.onListItemClick((ListView) adapterview, view, position, id);
    }
}
