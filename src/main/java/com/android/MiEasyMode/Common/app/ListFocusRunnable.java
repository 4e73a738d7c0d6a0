/*
 * When run, calls focusableViewAvailable on the activity's mList, passing the list itself.
 */
package com.android.MiEasyMode.Common.app;

class ListFocusRunnable implements Runnable {

    final BaseListActivity activity;

    ListFocusRunnable(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.mList.focusableViewAvailable(activity.mList);
    }
}
