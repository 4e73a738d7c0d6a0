/*
 * Makes one MessageItem per bind from the current cursor row and passes it, the highlight pattern
 * and the action handler to the row view. Provider changes and data-set changes go to a single
 * listener, which decides whether to requery; with no listener, provider changes are ignored.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.android.MiEasyMode.R;

import java.util.regex.Pattern;

/**
 * The messages of a conversation, SMS and MMS, one MessageListItem a row.
 */
public class MessageListAdapter extends CursorAdapter {
    /** The columns of content://mms-sms/conversations/<id> that the rows read. */
    public static final String[] PROJECTION = { "transport_type", "_id", "thread_id", "address",
            "body", "date", "date_sent", "read", "type", "status", "error_code", "person",
            "service_center", "seen", "sub", "sub_cs", "m_type", "msg_box", "d_rpt", "rr", "st",
            "text_only", "locked" };
    /**
     * These indices must match positions in PROJECTION: "sub" is at 14 and "locked" at 22, so
     * adding or moving a column means updating them.
     */
    static final int COLUMN_MSG_TYPE = 0;
    static final int COLUMN_ID = 1;
    static final int COLUMN_ADDRESS = 3;
    static final int COLUMN_BODY = 4;
    static final int COLUMN_DATE = 5;
    static final int COLUMN_TYPE = 8;
    static final int COLUMN_SUBJECT = 14;
    static final int COLUMN_LOCKED = 22;

    public interface OnDataSetChangedListener {
        void onDataSetChanged(MessageListAdapter adapter);

        void onContentChanged(MessageListAdapter adapter);
    }

    private final LayoutInflater mInflater;
    private final Pattern mHighlight;
    private Handler mMsgListItemHandler;
    private OnDataSetChangedListener mOnDataSetChangedListener;

    /**
     * followChanges: tell the listener when the provider's data changes. highlight: text to show
     * in bold, or null.
     */
    public MessageListAdapter(Context context, Cursor c, ListView listView,
            boolean followChanges, Pattern highlight) {
        // The observer is registered without auto-requery, so a provider change only calls
        // onContentChanged below.
        super(context, c, followChanges ? FLAG_REGISTER_CONTENT_OBSERVER : 0);
        mInflater = LayoutInflater.from(context);
        mHighlight = highlight;
    }

    public void setOnDataSetChangedListener(OnDataSetChangedListener l) {
        mOnDataSetChangedListener = l;
    }

    /** The handler the rows send their actions to. */
    public void setMsgListItemHandler(Handler handler) {
        // Rows keep the handler they got at bind time. A row bound before this is set keeps a null
        // handler and drops its actions until it binds again.
        mMsgListItemHandler = handler;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.esms_message_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((MessageListItem) view).bind(new MessageItem(cursor), mHighlight, mMsgListItemHandler);
    }

    @Override
    public void notifyDataSetChanged() {
        // The listener is told after the base class has notified the list's own observers.
        super.notifyDataSetChanged();
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(this);
        }
    }

    @Override
    protected void onContentChanged() {
        // Without a listener, a provider change leaves the cursor as it was.
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onContentChanged(this);
        }
    }
}
