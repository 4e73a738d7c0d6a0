/*
 * Binds each thread row to a Conversation built from the cursor and hands the optional selection
 * list to the row. The list is kept by reference, not copied, so rows see the owner's changes the
 * next time they bind.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.R;

import java.util.LinkedList;

/**
 * The threads, one ConversationListItem a row. With a list of selected thread ids the rows show
 * a check box that follows it.
 */
public class ConversationListAdapter extends CursorAdapter implements
        AbsListView.RecyclerListener {
    public interface OnContentChangedListener {
        void onContentChanged(ConversationListAdapter adapter);
    }

    private final LayoutInflater mFactory;
    private final LinkedList<Long> mSelectedThreadIds;
    private OnContentChangedListener mOnContentChangedListener;

    /** followChanges: tell the listener when the provider's data changes. */
    public ConversationListAdapter(Context context, Cursor cursor,
            LinkedList<Long> selectedThreadIds, boolean followChanges) {
        // The observer is registered without auto-requery, so a change only reaches
        // onContentChanged.
        super(context, cursor, followChanges ? FLAG_REGISTER_CONTENT_OBSERVER : 0);
        mFactory = LayoutInflater.from(context);
        mSelectedThreadIds = selectedThreadIds;
    }

    public void setOnContentChangedListener(OnContentChangedListener l) {
        mOnContentChangedListener = l;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mFactory.inflate(R.layout.esms_conversation_list_item, parent, false);
        // Check boxes are made visible once, at inflation. A null list leaves the layout's own
        // visibility.
        if (mSelectedThreadIds != null) {
            view.findViewById(R.id.select_checkbox).setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ConversationListItem) view).bind(context, Conversation.from(context, cursor),
                mSelectedThreadIds);
    }

    /**
     * Called by the list only when this adapter was set as its recycler listener, as
     * ConversationList does.
     */
    public void onMovedToScrapHeap(View view) {
        ((ConversationListItem) view).unbind();
    }

    @Override
    protected void onContentChanged() {
        // Without a listener, a provider change leaves the rows as they are until the cursor is
        // replaced.
        if (mOnContentChangedListener != null) {
            mOnContentChangedListener.onContentChanged(this);
        }
    }
}
