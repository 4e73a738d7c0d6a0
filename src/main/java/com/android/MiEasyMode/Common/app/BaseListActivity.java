package com.android.MiEasyMode.Common.app;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list screen on BaseActivity. The content comes through setContentLayout, which bypasses
 * setContentView, so the ListView (android:id/list in the content layout) is found on first use.
 */
public abstract class BaseListActivity extends BaseActivity {
    ListView mList;

    public ListView getListView() {
        if (mList == null) {
            mList = (ListView) getContentLayout().findViewById(android.R.id.list);
            mList.setOnItemClickListener(new ListItemClickListener(this));
            mList.post(new ListFocusRunnable(this));
        }
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
