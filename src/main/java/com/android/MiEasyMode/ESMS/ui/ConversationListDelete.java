/*
 * Shows every SMS/MMS conversation thread with a checkbox so the user can pick threads and delete
 * them after a confirmation dialog. Row clicks and the select-all button edit mSelectedThreadIds,
 * and the adapter reads that same list to draw each checkbox. The delete button first runs an
 * async query for locked messages through ThreadListQueryHandler. Its answer picks the dialog text
 * and whether locked messages are kept. The chosen delete path then reports back with
 * DELETE_CONVERSATION_TOKEN, which refreshes caches and notifications and closes the screen.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseListActivity;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ESMS.LogTag;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.transaction.MessagingNotification;
import com.android.MiEasyMode.R;
import com.google.android.mms.pdu.PduHeaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ConversationListDelete extends BaseListActivity implements
		View.OnClickListener {
	private static final String TAG = "ESMS/ConvListDelete";
	private static final boolean DEBUG = false;
	private static final boolean LOCAL_LOGV = DEBUG;

	private ThreadListQueryHandler mQueryHandler;
	private ConversationListAdapter mListAdapter;
	/**
	 * Row position from the launching intent to preselect, or -1 for none; updateState adds that
	 * row once and then resets this to -1.
	 */
	private int itemPos = -1;
	private int mFirstVisiblePosition = 0;
	/**
	 * Thread _id values of the checked rows, handed to the adapter in initListAdapter so rows draw
	 * their checkbox state from this very list.
	 */
	private LinkedList<Long> mSelectedThreadIds;
	private Collection<Long> mConversationThreadIds;
	private ImageView mItemSelected;
	/**
	 * True only while every row is selected; it decides whether the select-all button selects or
	 * clears.
	 */
	private boolean mHasSelected = false;
	private RelativeLayout mDeleteView = null;
	/**
	 * Created on the first confirmed delete and reused; dismissed when the delete completes and
	 * again in onDestroy.
	 */
	private AlertDialog mProgressDialog = null;
	private TextView mUnreadConvCount;

	/**
	 * Tokens tell apart the callbacks arriving in ThreadListQueryHandler; only
	 * THREAD_LIST_QUERY_TOKEN, HAVE_LOCKED_MESSAGES_TOKEN and DELETE_CONVERSATION_TOKEN are acted
	 * on.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 2001;
	public static final int DELETE_CONVERSATION_TOKEN = 2002;
	public static final int HAVE_LOCKED_MESSAGES_TOKEN = 2003;
	private static final int DELETE_OBSOLETE_THREADS_TOKEN = 2004;
	public static final int DELETE_MULTIPLE_THREAD_TOKEN = 2005;

	private String mTitle;
	private Drawable selectall = null;
	private Drawable deselectall = null;

	/**
	 * Set in onStart and cleared by the next finished list query, so conversations are marked as
	 * seen once per start.
	 */
	private boolean mNeedToMarkAsSeen;

	/**
	 * A threadId of -1 sends a null collection onward, which the dialog and the listener treat as
	 * "delete all threads".
	 */
	public static void confirmDeleteThread(long threadId,
			AsyncQueryHandler handler) {
		Collection<Long> threadIds = null;
		if (threadId != -1) {
			threadIds = new ArrayList<Long>();
			threadIds.add(threadId);
		}
		confirmDeleteThreads(threadIds, handler);
	}

	public static void confirmDeleteThreads(Collection<Long> threadIds,
			AsyncQueryHandler handler) {
		// Only asks whether locked messages exist; the dialog opens later in onQueryComplete,
		// which reads the ids back from the cookie.
		Conversation.startQueryHaveLockedMessages(handler, threadIds,
				HAVE_LOCKED_MESSAGES_TOKEN);
	}

	private void initListAdapter() {
		mListAdapter = new ConversationListAdapter(this, null,
				mSelectedThreadIds, true);
		mListAdapter.setOnContentChangedListener(mContentChangedListener);
		setListAdapter(mListAdapter);
		getListView().setRecyclerListener(mListAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.esms_conversation_list_delete);
		mSelectedThreadIds = new LinkedList<Long>();
		mQueryHandler = new ThreadListQueryHandler(getContentResolver());
		Intent intent = getIntent();
		itemPos = intent.getIntExtra("itemPos", -1);
		AppLog.e(TAG, "itemPos = " + itemPos);
		mFirstVisiblePosition = intent.getIntExtra("firstVisiblePosition", 0);
		// Multiple-choice mode lets the select-all button check or uncheck every row with
		// setItemChecked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		initListAdapter();
		mItemSelected = (ImageView) getContentLayout().findViewById(
				R.id.selected);
		mItemSelected.setOnClickListener(this);

		mDeleteView = (RelativeLayout) getContentLayout().findViewById(
				R.id.new_delete_btn);
		mDeleteView.requestFocus();
		mDeleteView.setSelected(true);
		mDeleteView.setOnClickListener(this);
		mTitle = getString(R.string.esms_app_label);

		selectall = getResources().getDrawable(R.drawable.esms_checkbox_click);
		deselectall = getResources().getDrawable(
				R.drawable.esms_checkbox_nor);
	}

	private void startAsyncQuery() {
		try {
			// The spinner is turned off again in onQueryComplete.
			setProgressBarIndeterminateVisibility(true);
			Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);

		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(this, e);
		}
	}

	private final ConversationListAdapter.OnContentChangedListener mContentChangedListener = new ConversationListAdapter.OnContentChangedListener() {
		public void onContentChanged(ConversationListAdapter adapter) {
		}
	};

	private final Runnable mDeleteObsoleteThreadsRunnable = new Runnable() {
		public void run() {
			Conversation.asyncDeleteObsoleteThreads(mQueryHandler,
					DELETE_OBSOLETE_THREADS_TOKEN);
		}
	};

	/**
	 * Callbacks come back on the thread that built the handler, the UI thread here, so they can
	 * touch views directly.
	 */
	private final class ThreadListQueryHandler extends AsyncQueryHandler {
		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			case DELETE_CONVERSATION_TOKEN:
				// After deletion the contact and conversation caches are reloaded and the unread
				// and send-failed notifications are refreshed before the screen closes.
				Contact.init(ConversationListDelete.this);
				Conversation.init(ConversationListDelete.this);
				MessagingNotification.nonBlockingUpdateNewMessageIndicator(
						ConversationListDelete.this, false, false);
				MessagingNotification
						.updateSendFailedNotification(ConversationListDelete.this);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				finish();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			Log.e(TAG, "onQueryComplete token= " + token);
			switch (token) {
			case THREAD_LIST_QUERY_TOKEN:
				int count = cursor.getCount();
				Log.e(TAG, "onQueryComplete count= " + count);
				// The adapter takes the cursor, so it is not closed here, unlike the
				// locked-messages cursor below.
				mListAdapter.changeCursor(cursor);
				// This scroll must run before updateState, because updateState resets itemPos to
				// -1.
				if (-1 != itemPos) {
					selectedFirtItem(itemPos, mFirstVisiblePosition);
				}
				ConversationListDelete.this.setTitle(mTitle);
				setProgressBarIndeterminateVisibility(false);
				if (mNeedToMarkAsSeen) {
					mNeedToMarkAsSeen = false;
					Conversation.markAllConversationsAsSeen(getApplicationContext());
				}

				TextView emptyview = (TextView) getContentLayout()
						.findViewById(R.id.empty);
				if (count == 0) {
					Log.e(TAG, "onQueryComplete View.VISIBLE= ");
					emptyview.setVisibility(View.VISIBLE);
					getListView().setEmptyView(emptyview);
				}
				// Adds the preselected row, if any, and syncs the select-all icon with the new row
				// count.
				updateState();
				break;
			case HAVE_LOCKED_MESSAGES_TOKEN:
				@SuppressWarnings("unchecked")
				Collection<Long> threadIds = (Collection<Long>) cookie;
				// Any row in the cursor means the chosen threads hold locked messages.
				confirmDeleteThreadDialog(
						new DeleteThreadListener(threadIds, mQueryHandler,
								ConversationListDelete.this), threadIds,
						cursor != null && cursor.getCount() > 0,
						ConversationListDelete.this);
				// Only the row count was needed, so the cursor is closed at once.
				if (cursor != null) {
					cursor.close();
				}
				break;
			default:
				AppLog.e(TAG, "onQueryComplete called with unknown token "
						+ token);
			}
		}
	}

	public static void confirmDeleteThreadDialog(
			DeleteThreadListener listener, Collection<Long> threadIds,
			boolean lockedMessages, Context context) {
		CommonDialog.Builder builder = new CommonDialog.Builder(context, 1);
		// A null collection means delete all threads; otherwise the plural message is chosen by
		// count, so 3 ids use the quantity form for 3.
		if (threadIds == null) {
			builder.setMessage(R.string.confirm_delete_all_messages);
		} else {
			int count = threadIds.size();
			builder.setMessage(context.getResources().getQuantityString(
					R.plurals.confirm_delete_conversation, count, count));
		}
		// The flag is the inverse of the query result: with no locked messages nothing needs
		// protecting, so no filter is used; with locked ones present, only unlocked messages are
		// deleted.
		if (!lockedMessages) {
			listener.setDeleteLockedMessage(true);
		} else {
			listener.setDeleteLockedMessage(false);
		}
		builder.setPositiveButton(R.string.delete, listener);
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	public class DeleteThreadListener implements DialogInterface.OnClickListener {
		private final Collection<Long> mThreadIds;
		private final AsyncQueryHandler mHandler;
		private final Context mContext;
		private boolean mDeleteLockedMessages;

		public DeleteThreadListener(Collection<Long> threadIds,
				AsyncQueryHandler handler, Context context) {
			mThreadIds = threadIds;
			mHandler = handler;
			mContext = context;
		}

		public void onClick(DialogInterface dialog, int whichButton) {
			// The delete work sits inside the Runnable, so it happens only when handleReadReport
			// runs that Runnable.
			MessageUtils.handleReadReport(mContext, mThreadIds,
					PduHeaders.READ_STATUS__DELETED_WITHOUT_BEING_READ,
					new Runnable() {
						public void run() {
							if (mProgressDialog == null) {

								mProgressDialog = createScanWaitDialog(getString(R.string.just_delete));
							}
							mProgressDialog.show();
							String selection;
							// A null selection removes every message in the threads; "locked=0"
							// limits the delete to unlocked ones.
							if (mDeleteLockedMessages) {
								selection = null;
							} else {
								selection = "locked=0";
							}

							if (mThreadIds == null) {
								Conversation.startDeleteAll(mHandler,
										DELETE_CONVERSATION_TOKEN,
										mDeleteLockedMessages);
							} else {

								// Worked cases: with 200 rows and 10 selected, 190 > 60, so each
								// thread is deleted on its own by deleteThread. With 40 rows and
								// 10 selected, 30 ≤ 60, so one sqlExecMultiDelete is used. Any
								// selection of 51 or more always takes sqlExecMultiDelete.
								int totalCount = getListView().getCount();
								int unSelectedCount = totalCount
										- mThreadIds.size();
								Log.e(TAG, "onClick unSelectedCount= "
										+ unSelectedCount + "  mThreadIds.size()="
										+ mThreadIds.size());
								if(mThreadIds.size()<51){
									if(unSelectedCount>mThreadIds.size()+50){
										deleteThread(mHandler, selection);
									}else{
										Conversation.sqlExecMultiDelete(mContext, mHandler, DELETE_CONVERSATION_TOKEN, mThreadIds, selection);
									}
								}else{
									Conversation.sqlExecMultiDelete(mContext, mHandler, DELETE_CONVERSATION_TOKEN, mThreadIds, selection);
								}
							}
						}
					});
			// The dialog closes right away while the delete goes on asynchronously behind the
			// progress dialog.
			dialog.dismiss();
		}

		public void setDeleteLockedMessage(boolean deleteLockedMessages) {
			mDeleteLockedMessages = deleteLockedMessages;
		}
	}

	/**
	 * Sends one async delete per selected thread. Only the last uses DELETE_CONVERSATION_TOKEN, so
	 * the cleanup and finish() in onDeleteComplete run once; the others use a token that callback
	 * ignores. An empty list sends nothing.
	 */
	private void deleteThread(AsyncQueryHandler handler, String selection) {
		int length = mSelectedThreadIds.size();
		Iterator<Long> it = mSelectedThreadIds.iterator();
		for (int i = 0; i < length; i++) {
			long id = it.next();
			LogTag.error(TAG, " threadId is:" + id);
			if (i != length - 1) {
				handler.startDelete(DELETE_MULTIPLE_THREAD_TOKEN, null,
						ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, id),
						selection, null);
			} else {
				handler.startDelete(DELETE_CONVERSATION_TOKEN, null,
						ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, id),
						selection, null);
			}
		}

	}

	/**
	 * Builds the wait dialog from R.layout.progress_dialog; the title is set only when that layout
	 * has a title_name view.
	 */
	private AlertDialog createScanWaitDialog(String title) {
		LayoutInflater factory = LayoutInflater.from(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		View textEntryView = factory.inflate(R.layout.progress_dialog, null);
		TextView textTitle = (TextView) textEntryView
				.findViewById(R.id.title_name);
		if (textTitle != null) {
			textTitle.setText(title);
		}
		builder.setView(textEntryView);
		return builder.create();
	}

	private void log(String format, Object... args) {
		String s = String.format(format, args);
		// Adds the current thread id in brackets to tell apart UI-thread logs from worker-thread
		// logs.
		AppLog.d(TAG, "[" + Thread.currentThread().getId() + "] " + s);
	}

	@Override
	protected void onStart() {
		super.onStart();

		MessagingNotification.cancelNotification(getApplicationContext(),
				239);

		// The flag must be set before the query starts so the query's completion marks
		// conversations as seen.
		mNeedToMarkAsSeen = true;
		startAsyncQuery();
		// The contact cache is dropped only when Conversation reports it is not loading threads.
		if (!Conversation.loadingThreads()) {
			Contact.invalidateCache();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AppLog.d(TAG, "onDestroy");
		if (mListAdapter != null) {
			AppLog.d(TAG, "clear it");
			// Passing null makes the adapter close its current cursor before the activity goes
			// away.
			mListAdapter.changeCursor(null);
		}
		if (mProgressDialog != null) {
			Log.e("In onDestroy()", "In onDestroy() mProgressDialog != null");
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onOptionMenuItemClick(int id) {

	}

	@Override
	protected void onBottomMenuItemClick(int id) {

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row's cursor gives the thread _id; a click toggles that id in or out of the
		// selection, then the icon and checkboxes are redrawn.
		Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
		Conversation conv = Conversation.from(ConversationListDelete.this, cursor);
		long tid = conv.getThreadId();

		AppLog.d(TAG, "onListItemClick: pos=" + position + ", view=" + v
				+ ", tid=" + tid);
		Log.e(TAG, "onListItemClick: pos=" + position + ", view=" + v + ", tid="
				+ tid);

		if (cursor != null) {
			long _id = cursor.getLong(cursor.getColumnIndex("_id"));
			if (mSelectedThreadIds.contains(_id)) {
				mSelectedThreadIds.remove(_id);
			} else {
				mSelectedThreadIds.add(_id);
			}
			Log.e(TAG, "onListItemClick: mSelectedThreadIds="
					+ mSelectedThreadIds.size());
		}
		updateState();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreateMiOptionsMenu() {

	}

	@Override
	protected void onPrepareMiOptionsMenu() {
	}

	@Override
	public void onClick(View view) {
		AppLog.e(TAG, "onClick");
		if (view == mItemSelected) {
			// Cleared first, so select-all rebuilds the list from the current rows and deselect
			// leaves it empty.
			mSelectedThreadIds.clear();
			if (mHasSelected) {
				for (int i = 0; i < mListAdapter.getCount(); i++) {
					getListView().setItemChecked(i, false);
				}
				mHasSelected = false;
			} else {
				for (int i = 0; i < mListAdapter.getCount(); i++) {
					getListView().setItemChecked(i, true);
					Cursor cursor = (Cursor) mListAdapter.getItem(i);
					if (cursor != null) {
						long _id = cursor
								.getLong(cursor.getColumnIndex("_id"));
						mSelectedThreadIds.add(_id);
					}
				}
				mHasSelected = true;
			}
			refreshSelectButton();
			mListAdapter.notifyDataSetChanged();
		} else if (view == mDeleteView) {
			AppLog.e(TAG, "onClick---mDeleteView");
			// With nothing selected the delete button does nothing.
			if (mSelectedThreadIds.size() >= 1) {
				// From API 19 only the default SMS app may write to the SMS provider, so the app
				// asks to become the default before deleting.
				if (MessageUtils.getBulidVersionSdkInt() >= 19) {
					String defaultSmsPackageName;
					defaultSmsPackageName = MessageUtils.getDefaultSmsPackage(this);
					AppLog.e(TAG, "onClick ()=" + this.getPackageName());
					if (!TextUtils.isEmpty(defaultSmsPackageName)
							&& !defaultSmsPackageName.equals(this
									.getPackageName())) {

						MessageUtils.setDefaultSmsApp(ConversationListDelete.this,
								this.getPackageName());
					}

					AppLog.e(TAG, "onClick ()" + MessageUtils.getDefaultSmsPackage(this));
				}
				int length = mSelectedThreadIds.size();
				// When every row is selected, the delete-all path with null ids is used; otherwise
				// the selected id list goes to the locked-message check.
				if (mListAdapter.getCount() == length) {
					confirmDeleteThread(-1, mQueryHandler);
				} else if (length > 0 && length < mListAdapter.getCount()) {
					confirmDeleteThreads(mSelectedThreadIds, mQueryHandler);
				}
			}
		}
	}

	private void refreshSelectButton() {

		int length = mSelectedThreadIds.size();
		// For example, 5 rows with 5 selected show the checked icon, while an empty list with 0
		// selected shows the unchecked one.
		if (getListView().getCount() == length && length > 0) {
			mItemSelected.setImageDrawable(selectall);
			mHasSelected = true;
		} else {
			mItemSelected.setImageDrawable(deselectall);
			mHasSelected = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateState();
	}

	/**
	 * Scrolls only when pos is inside the cursor. A firstPos of 0 or less goes to the top;
	 * otherwise it selects firstPos + 1, so a firstPos of 4 gives 5.
	 */
	private void selectedFirtItem(int pos, int firstPos) {
		Cursor cursor = mListAdapter.getCursor();
		if (cursor != null) {
			int count = cursor.getCount();
			if (pos >= 0 && pos < count) {
				if (firstPos <= 0) {
					getListView().setSelection(0);
				} else {
					getListView().setSelection(firstPos + 1);
				}
			}

		}
	}

	/**
	 * Adds the row at itemPos to the selection unless it is there already, then resets itemPos so
	 * later calls do not add it again.
	 */
	private void updateState() {

		LogTag.error(TAG, "updateState,itemPos = " + itemPos);
		if (itemPos != -1) {
			Cursor cursor = (Cursor) getListView().getItemAtPosition(itemPos);
			if (cursor != null) {
				long _id = cursor.getLong(cursor.getColumnIndex("_id"));
				if (!mSelectedThreadIds.contains(_id)) {
					mSelectedThreadIds.add(_id);
				}
			}
			itemPos = -1;
		}
		refreshSelectButton();
	}

}
