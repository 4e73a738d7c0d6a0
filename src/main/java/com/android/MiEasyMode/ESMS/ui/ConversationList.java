/*
 * Lists conversations through an AsyncQueryHandler. onStart and every provider change start the
 * thread query, and its result replaces the adapter's cursor and sets the empty view. The adapter
 * watches the provider but does not requery on its own; its content-changed callback starts a new
 * query instead. Tapping a row opens its thread in MessageThreadList. The bottom buttons open the
 * compose screen or, only when there are conversations, the delete screen.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseListActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.R;

import java.util.Collection;

/**
 * The messages' start screen: the conversations, newest first, unread ones marked. A row opens
 * the conversation; the bottom buttons start a new message and the delete screen.
 */
public class ConversationList extends BaseListActivity {
    private static final String TAG = "ESMS/ConversationList";
    private static final int THREAD_LIST_QUERY_TOKEN = 1701;
    /** The token MessageThreadList's handler takes as "threads deleted". */
    private static final int DELETE_CONVERSATION_TOKEN = 1801;
    private static final int MENU_COMPOSE_NEW = 0;
    private static final int MENU_DELETE = 1;

    private ConversationListAdapter mListAdapter;
    private AsyncQueryHandler mQueryHandler;

    /** The contact editor, ready to make a contact of the number. */
    public static Intent createAddContactIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // An explicit component, so only that editor can answer. The number travels in the
        // Key_number extra.
        intent.setClassName("com.android.MiEasyMode",
                "com.android.MiEasyMode.EContacts.ContactEditor");
        intent.putExtra("Key_number", number);
        return intent;
    }

    /**
     * Deletes the messages of the threads (null: of all threads), the locked ones too when
     * deleteAll; the handler hears of it under token 1801.
     */
    public static void deleteMessage(Context context, Collection<Long> threads,
            boolean deleteAll, AsyncQueryHandler handler) {
        // Example: threads {3, 7} with deleteAll false deletes only the unlocked messages of
        // threads 3 and 7. With deleteAll true the selection is null and locked ones go too.
        if (threads == null) {
            Conversation.startDeleteAll(handler, DELETE_CONVERSATION_TOKEN, deleteAll);
        } else {
            Conversation.sqlExecMultiDelete(context, handler, DELETE_CONVERSATION_TOKEN, threads,
                    deleteAll ? null : "locked=0");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.esms_conversation_list);
        setTitle(R.string.esms_app_label);
        // Each result replaces the cursor, and changeCursor closes the previous one. A null or
        // empty result shows the empty view.
        mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                mListAdapter.changeCursor(cursor);
                getContentLayout().findViewById(R.id.empty).setVisibility(
                        cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        mListAdapter = new ConversationListAdapter(this, null, null, true);
        // Provider changes re-run the same asynchronous query rather than requerying on the main
        // thread.
        mListAdapter.setOnContentChangedListener(
                new ConversationListAdapter.OnContentChangedListener() {
                    public void onContentChanged(ConversationListAdapter adapter) {
                        Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);
                    }
                });
        setListAdapter(mListAdapter);
        // The list calls the adapter when a row goes to the scrap heap, so the row is unbound
        // before reuse.
        getListView().setRecyclerListener(mListAdapter);
        addBottomMenuItem(new CommonMenuItem(R.string.menu_compose_new, MENU_COMPOSE_NEW));
        addBottomMenuItem(new CommonMenuItem(R.string.menu_delete_messages, MENU_DELETE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Names are looked up again, so a contact added meanwhile shows.
        if (!Conversation.loadingThreads()) {
            Contact.invalidateCache();
        }
        Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);
    }

    @Override
    protected void onDestroy() {
        // Dropping the cursor closes it, so it is not left open after the screen is gone.
        mListAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each row view is a ConversationListItem, so the cast gives the bound conversation and
        // its thread id.
        startActivity(MessageThreadList.createIntent(this,
                ((ConversationListItem) v).getConversation().getThreadId()));
    }

    @Override
    protected void onBottomMenuItemClick(int itemId) {
        Intent intent = new Intent();
        if (itemId == MENU_COMPOSE_NEW) {
            intent.setClassName(this, "com.android.MiEasyMode.ESMS.ui.ComposeMessageActivity");
        } else if (mListAdapter.getCount() > 0) {
            intent.setClass(this, ConversationListDelete.class);
            intent.putExtra("itemPos", getListView().getSelectedItemPosition());
            intent.putExtra("firstVisiblePosition", getListView().getFirstVisiblePosition());
        } else {
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing target screen is logged instead of ending the app.
            AppLog.e(TAG, "no screen for " + intent);
        }
    }

    @Override
    protected void onCreateMiOptionsMenu() {
    }

    @Override
    protected void onOptionMenuItemClick(int itemId) {
    }

    @Override
    protected void onPrepareMiOptionsMenu() {
    }
}
