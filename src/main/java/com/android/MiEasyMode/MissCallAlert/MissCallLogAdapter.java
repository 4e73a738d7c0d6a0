package com.android.MiEasyMode.MissCallAlert;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.MiEasyMode.R;

import java.util.ArrayList;

/**
 * List adapter over the missed-call entries. A null list is treated as empty.
 */
public class MissCallLogAdapter extends BaseAdapter {
    private static final String TAG = "CallLogAdapter";
    private final LayoutInflater mFactory;
    private Context mContext;

    ArrayList<MissCallService.NotificationInfo> mData;

    public MissCallLogAdapter(Context context,
            ArrayList<MissCallService.NotificationInfo> data) {
        mContext = context;
        mFactory = LayoutInflater.from(context);
        mData = data;
    }

    /**
     * Fill the item view with the name, number and date of the miss call
     * @param view view item
     * @param position Item position; the name view is hidden if the item has no name.
     */
    public void bindView(View view, int position) {
        TextView nameview = (TextView) view.findViewById(R.id.name);
        TextView numberview = (TextView) view.findViewById(R.id.number);
        TextView dateview = (TextView) view.findViewById(R.id.date);

        // getItem returns null for an empty list, so this relies on the list view asking only for
        // positions that exist.
        final MissCallService.NotificationInfo n = (MissCallService.NotificationInfo) getItem(position);

        // Item views are recycled, so visibility is set in both branches. Otherwise an entry
        // without a name could keep an old name visible.
        if (!TextUtils.isEmpty(n.name)) {
            nameview.setVisibility(View.VISIBLE);
            nameview.setText(n.name);
        } else {
            nameview.setVisibility(View.GONE);
        }
        numberview.setText(n.number);

        dateview.setText(ReflectionUtils.formatTimeStampString(mContext, n.date));
    }

    /**
     * Make the data list up-to-date
     * @param data
     */
    public void changeData(ArrayList<MissCallService.NotificationInfo> data) {
        // Null invalidates the list, meaning no data at all. A list, even an empty one, reports a
        // plain data change.
        mData = data;
        if (null != mData) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * @return Miss call log list size
     */
    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    /**
     * @param position Item position
     * @return Miss call log list item
     */
    public Object getItem(int position) {
        // Only the empty case is guarded. A position past the end throws from ArrayList.get.
        return (mData == null || getCount() <= 0) ? null : mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Reuses a recycled item view when one is given and inflates a new one only otherwise.
        if (convertView == null) {
            v = newView(parent);
        } else {
            v = convertView;
        }
        bindView(v, position);

        return v;

    }

    public View newView(ViewGroup parent) {
        return mFactory.inflate(
                R.layout.edial_misscall_call_log_item, parent, false);
    }

}
