/*
 * Shows the device call log as a list of up to 31 non-repeated calls that have a number, newest
 * first, and keeps it current. onCreate registers content observers on contacts and the call log,
 * starts an asynchronous call-log query and attaches an adapter over sCallLog. Each observer
 * change reruns the query. When a query completes, QueryHandler builds the list: it drops blank
 * numbers, removes repeats, fills in contact names and starts locator lookups. It stores the list
 * in sCallLog and posts a message to updateHandler, which hands the list to the adapter and
 * toggles the no-data indicator.
 */
package com.android.MiEasyMode.EDial;

import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.util.ArrayList;

public class CalllogActivity extends BaseActivity implements CalllogAdapter.Listener
{
    private CalllogAdapter adapter;

    /**
     * Token shared by startQuery, cancelOperation and onQueryComplete, so a new refresh can drop a
     * pending query and the completion callback can recognise the result.
     */
    private static final int CALLLOG_QUERY = 0;

    private static final int UPDATE_MARK_MISSED_CALL_AS_READ_TOKEN = 1;

    private static final String TAG = "CalllogActivity";

    /**
     * Projection for the phone-lookup cursor in queryContactName, of which only the display name
     * column is read.
     */
    static final String[] PHONES_PROJECTION = {"number", "display_name", "_id"};

    /**
     * Created on the main thread together with the activity, so its messages, and the adapter and
     * view updates they cause, run on that thread.
     */
    private updateHandler mUpHandler = new updateHandler();

    private TextView dataIndicate;

    private ListView mListView;

    /**
     * Guard flags so that registerObserver and unRegisterObserver each act at most once per
     * observer, keeping registration and unregistration paired.
     */
    private boolean isRgistContactsObserver = false;

    private boolean isRgistCalllogObserver = false;

    /**
     * Created in onCreate, or in onResume if still null; refreshCallogActivity and
     * markMissedCallsAsRead both go through it.
     */
    private AsyncQueryHandler mQueryHandler;

    /**
     * The list handed to the adapter. It is null until the first query completes, and again after
     * delete-all, an empty reload or destroy.
     */
    private ArrayList<CalllogSource> sCallLog = null;

    /**
     * getCalllogInfo reads the name, number, date and type columns by name, so any query whose
     * cursor feeds it must include them.
     */
    private final String[] CALLLOG_PROJECTION = new String[]
    {
            Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls._ID
    };

    private Button toDialer = null;

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.calllog_todial:
                    EDialUtils.startDialpad(CalllogActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Copies one cursor row into a new CalllogSource, with count starting at 1 and locator empty.
     * getColumnIndexOrThrow throws if a column is absent, so the cursor must come from a query
     * using CALLLOG_PROJECTION.
     */
    private final CalllogSource getCalllogInfo(Cursor cursor)
    {
        CalllogSource data = new CalllogSource();
        data.name = cursor.getString(cursor
                .getColumnIndexOrThrow(Calls.CACHED_NAME));
        data.number = cursor.getString(cursor
                .getColumnIndexOrThrow(Calls.NUMBER));
        data.date = cursor.getString(cursor.getColumnIndexOrThrow(Calls.DATE));
        data.type = cursor.getString(cursor.getColumnIndexOrThrow(Calls.TYPE));
        data.count = 1;
        data.locator = "";
        AppLog.d(TAG, "zorvan==== getCalllogInfo constructed for number: "
                + data.number);
        return data;
    }

    /**
     * Hands the entry object itself to the shared locator loader and returns nothing.
     */
    private void getCityName(final CalllogSource data)
    {
        CalllogNumberLocatoerAsync.getInstance().loadNumberLocator(this, data);
    }

    /**
     * Builds the selection "is_read = 0 AND type = missed" and asynchronously sets is_read to 1
     * and new to 0 on those rows, so only unread missed calls change. Nothing happens while
     * mQueryHandler is null. The update targets the call-log URI that mCalllogObserver watches, so
     * it can trigger a requery.
     */
    private void markMissedCallsAsRead()
    {
        StringBuilder where = new StringBuilder();
        where.append(Calls.IS_READ).append(" = 0");
        where.append(" AND ");
        where.append(Calls.TYPE).append(" = ")
                .append(Calls.MISSED_TYPE);

        ContentValues values = new ContentValues(1);
        values.put(Calls.IS_READ, "1");
        values.put(Calls.NEW, 0);
        if (mQueryHandler != null)
        {
            mQueryHandler.startUpdate(UPDATE_MARK_MISSED_CALL_AS_READ_TOKEN,
                    null, CallLog.Calls.CONTENT_URI, values, where.toString(),
                    null);
        }
    }

    /**
     * Walks the cursor from the first row, keeping rows whose number is neither null nor empty,
     * then closes the cursor and passes the list through removeRepeated. The do-while reads the
     * first row before any check, so callers must pass a cursor with at least one row, as
     * onQueryComplete does.
     */
    private ArrayList<CalllogSource> queryCalllogList(Cursor cursor)
    {
        AppLog.d(TAG, "CalllogActivity queryCalllogList In");
        ArrayList<CalllogSource> list = new ArrayList<CalllogSource>();
        ArrayList<String> phoneNumbers = new ArrayList<String>();

        cursor.moveToFirst();
        do
        {
            CalllogSource data = getCalllogInfo(cursor);
            AppLog.e(TAG, "zorvan====query contacts for number: "
                    + data.number);
            if (data.number != null && !"".equals(data.number))
            {
                list.add(data);
            }
        }
        while (cursor.moveToNext());
        if (cursor != null)
        {
            cursor.close();
        }
        ArrayList<CalllogSource> arr = removeRepeated(list);
        AppLog.d(TAG, "zorvan====CalllogActivity queryCalllogList end");
        return arr;

    }

    /**
     * Writes the resolved name into data.name; its caller ignores the returned string. The lookup
     * is a synchronous contacts query on the calling thread.
     */
    private String queryContactName(final CalllogSource data)
    {
        String contactName = null;
        String encodedNumber = Uri.encode(data.number);
        AppLog.e(TAG, "---brisk queryContactName isSipNumber=" + encodedNumber);
        if (encodedNumber != null && encodedNumber.contains("@"))
        {
            data.name = encodedNumber;
            AppLog.e(TAG, "---brisk queryContactName data.name=" + data.name);
            return contactName;
        }

        AppLog.e(TAG, "---brisk queryContactName else");
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, encodedNumber);

        Cursor contactCursor = getContentResolver().query(uri, PHONES_PROJECTION,
                null, null, "number");

        // A match replaces the cached call-log name with the contact's current display name. With
        // no match, the number itself becomes the name, so the row shows the number.
        if (contactCursor.moveToFirst())
        {
            data.name = contactCursor.getString(contactCursor
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
            AppLog.e(TAG, "zorvan==== contact :" + data.name
                    + " found for phone: " + data.number);
        }
        else
        {
            data.name = data.number;
        }
        contactCursor.close();
        return contactName;
    }

    /**
     * Cancels any pending call-log query before starting a new one, so a burst of observer
     * callbacks ends with the result of the latest query.
     */
    private void refreshCallogActivity()
    {
        AppLog.d(TAG, "zorvan+++CalllogActivity refreshCallogActivity sCallLog="
                + sCallLog);
        mQueryHandler.cancelOperation(CALLLOG_QUERY);
        AppLog.d(TAG, "zorvan+++CalllogActivity refreshCallogActivity startQuery");
        // "date desc" puts the newest calls first. removeRepeated keeps the first occurrence of
        // each entry, so every kept entry is the most recent of its repeats, and the cap keeps the
        // newest ones.
        mQueryHandler.startQuery(CALLLOG_QUERY, null,
                CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION, null, null,
                "date desc");
    }

    /**
     * notifyForDescendants is true, so a change anywhere under either URI, including a single row,
     * triggers a requery.
     */
    private void registerObserver()
    {
        if (!isRgistContactsObserver)
        {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
            isRgistContactsObserver = true;
        }
        if (!isRgistCalllogObserver)
        {
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCalllogObserver);
            isRgistCalllogObserver = true;
        }
    }

    /**
     * On a background thread, uses reflection to get the telephony interface object from
     * TelephonyManager and call cancelMissedCallsNotification on it. Any failure, such as a
     * missing method or class, is caught and only logged.
     */
    private void removeMissedCallNotifications()
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    Object object = EDialUtils.invokeMethod(TelephonyManager.class,
                            getSystemService(Context.TELEPHONY_SERVICE),
                            "getITelephony", null, null);
                    if (object != null)
                    {
                        EDialUtils.invokeMethod(Class.forName("com.android.internal.telephony.ITelephony"),
                                                object, "cancelMissedCallsNotification", null, null);
                    } else
                    {
                        AppLog.d(TAG,
                                        "Telephony service is null, can't call cancelMissedCallsNotification");
                    }
                } catch (Exception e)
                {
                    AppLog.d(TAG,
                                                "Failed to clear missed calls notification due to remote exception");
                }
            }
        }.start();
    }

    /**
     * Worked example of the cap: with 40 distinct entries, an entry is added while the kept size
     * is at most 30. The 31st is therefore added, the size becomes 31 and the loop breaks, so at
     * most 31 entries are returned.
     */
    private ArrayList<CalllogSource> removeRepeated(final ArrayList<CalllogSource> arrs)
    {
        ArrayList<CalllogSource> array = new ArrayList<CalllogSource>();
        AppLog.e(TAG, "zorvan====++++arr.size()=" + arrs.size());

        // keeps distinct entries only, stopping once more than 0x1e are collected
        for (int k = 0; k < arrs.size(); k++)
        {
            // Repeats are detected with ArrayList.contains, that is, with CalllogSource.equals.
            // Each kept entry also starts its locator lookup and runs a blocking contacts query.
            if (!array.contains(arrs.get(k)) && array.size() <= 0x1e)
            {
                getCityName(arrs.get(k));
                array.add(arrs.get(k));
                queryContactName(arrs.get(k));
                AppLog.e(TAG, "zorvan====++++arr.get(i).number="
                        + arrs.get(k).number);
            } else
            {
                AppLog.e(TAG, "zorvan====++++ repeat arr.get(i).number="
                        + arrs.get(k).number);
            }
            if (array.size() > 0x1e)
            {
                break;
            }
        }

        return array;
    }

    /**
     * Clears the current list object in place before replacing it, so an adapter still holding
     * that object sees it empty. isChangeNull true sets sCallLog to null and pushes null to the
     * adapter at once. false stores list but leaves the adapter update to the MESSAGE_FORCE_UPDATE
     * handler.
     */
    private void setCallLogData(ArrayList<CalllogSource> list, boolean isChangeNull)
    {
        if (sCallLog != null)
        {
            sCallLog.clear();
        }
        if (isChangeNull)
        {
            sCallLog = null;
        } else
        {
            sCallLog = list;
        }

        if (isChangeNull && adapter != null)
        {
            adapter.changeData(sCallLog);
        }
    }

    private void unRegisterObserver()
    {
        if (isRgistContactsObserver)
        {
            getContentResolver().unregisterContentObserver(mContactsObserver);
            isRgistContactsObserver = false;
        }
        if (isRgistCalllogObserver)
        {
            getContentResolver().unregisterContentObserver(mCalllogObserver);
            isRgistCalllogObserver = false;
        }
    }

    /**
     * Only id 0 is handled, and it opens the contacts screen.
     */
    @Override
    protected void onBottomMenuItemClick(int viewId)
    {
        switch (viewId)
        {
            case 0:
                EDialUtils.startContacts(CalllogActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * Observers are registered and the query is started before the adapter exists. This is fine
     * because AsyncQueryHandler delivers results on this main thread, so onQueryComplete cannot
     * run until onCreate has returned. sCallLog is still null here, so the list starts with zero
     * rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.edial_calllog_main);
        mListView = (ListView) getContentLayout().findViewById(R.id.list_view);
        dataIndicate = (TextView) findViewById(R.id.nodata_indicate);
        toDialer = (Button) findViewById(R.id.calllog_todial);
        toDialer.setOnClickListener(listener);
        registerObserver();
        AppLog.d(TAG, "zorvan====onCreate in");
        if (mQueryHandler == null)
        {
            mQueryHandler = new QueryHandler(this);
        }
        refreshCallogActivity();
        adapter = new CalllogAdapter(CalllogActivity.this, sCallLog, CalllogActivity.this);
        mListView.setAdapter(adapter);
        AppLog.d(TAG, "zorvan====onCreate adapter end");
    }

    @Override
    protected void onCreateMiOptionsMenu()
    {
        addBottomMenuItem(new CommonMenuItem(R.string.edial_contacts_press_button, R.drawable.common_btn_bottom_phonebook_nor, 0));
        addOptionMenuItem(new CommonMenuItem(R.string.edial_menu_settings, 0));
    }

    /**
     * Unregisters both observers, then empties and nulls the list and gives the adapter null data.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterObserver();
        setCallLogData(sCallLog, true);
    }

    /**
     * Opens the detail screen with name, number and locator as extras. An empty number is ignored,
     * and a missing activity only prints a stack trace.
     */
    @Override
    public void onListViewItemClicked(String name, String number, String locator)
    {
        if (!TextUtils.isEmpty(number))
        {
            Intent it = new Intent();
            it.setClass(this, CalllogInfoActivity.class);
            it.putExtra("calllog_name", name);
            it.putExtra("calllog_num", number);
            it.putExtra("calllog_locator", locator);
            try
            {
                startActivity(it);
            }
            catch (ActivityNotFoundException ex)
            {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Option id 0 shows a delete-all confirmation whose positive button runs DeleteClickListener.
     * The dialog is kept in mDeleteDialog so that onStop can dismiss it.
     */
    @Override
    protected void onOptionMenuItemClick(int viewId)
    {
        if (viewId == 0)
        {
            mDeleteDialog = new CommonDialog.Builder(CalllogActivity.this).setTitle(R.string.edial_delete_all_calllog_title)
                    .setMessage(getString(R.string.edial_delete_all_calllog_message))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.yes, new DeleteClickListener()).show();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPrepareMiOptionsMenu()
    {

    }

    /**
     * The handler is recreated here if null so that markMissedCallsAsRead, which needs it, can
     * run. Each resume marks missed calls read and clears the missed-call notification through the
     * application object.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mQueryHandler == null)
        {
            mQueryHandler = new QueryHandler(this);
        }
        AppLog.d(TAG, "zorvan====CalllogActivity onResume ");
        showBottomMenu(true);
        markMissedCallsAsRead();
        LauncherApplication.getApplication().removeMissedCallNotifications();

    }

    /**
     * Dismisses and forgets an open delete dialog when the activity stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (mDeleteDialog != null)
        {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
    }

    /**
     * Both observers are built on a Handler created with the activity, so onChange, and the
     * requery it starts, run on the main thread.
     */
    private ContentObserver mCalllogObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            AppLog.d(TAG, "CalllogActivity mCalllogObserver onChange");
            refreshCallogActivity();
        }
    };

    private ContentObserver mContactsObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            AppLog.d(TAG, "++++CalllogActivity mContactsObserver onChange");
            refreshCallogActivity();
        }
    };

    /**
     * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
     * that created the handler, which here is the main thread.
     */
    private class QueryHandler extends AsyncQueryHandler
    {
        private CalllogActivity calllogActivity;

        public QueryHandler(CalllogActivity activity) {
            super(activity.getContentResolver());
            this.calllogActivity = activity;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            switch (token)
            {
                case CALLLOG_QUERY:
                    // A null result leaves the previous list in place and an empty one empties
                    // it. The update message is still sent, so the no-data indicator appears when
                    // the adapter has no rows.
                    if (cursor != null && cursor.getCount() > 0)
                    {
                        AppLog.d(TAG, "zorvan====CalllogActivity cursor.getCount()="
                                + cursor.getCount());
                        // queryCalllogList closes the cursor itself, so only the empty branch
                        // closes it here.
                        ArrayList<CalllogSource> list = queryCalllogList(cursor);
                        setCallLogData(list, false);
                    } else if (cursor != null)
                    {
                        cursor.close();
                        setCallLogData(sCallLog, true);
                    }
                    AppLog.d(TAG, "zorvan+++CalllogActivity sendEmptyMessage Start");
                    mUpHandler.sendEmptyMessage(updateHandler.MESSAGE_FORCE_UPDATE);
                    break;
                default:
                    break;
            }
        }

    }

    private CommonDialog mDeleteDialog = null;

    /**
     * Clears the device call log, drops the shown list at once, then requeries. An empty result
     * then leads the update message to show the no-data indicator.
     */
    private class DeleteClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            AppLog.d(TAG, "onClick  DeleteClickListener");
            EDialUtils.clearCalllog(CalllogActivity.this);
            setCallLogData(sCallLog, true);
            refreshCallogActivity();
        }
    }

    /**
     * On MESSAGE_FORCE_UPDATE, pushes the current sCallLog into the adapter. It shows the no-data
     * text when the adapter has no rows and the list otherwise.
     */
    private class updateHandler extends Handler
    {
        public static final int MESSAGE_FORCE_UPDATE = 1;

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            AppLog.d(TAG, "zorvan+++CalllogActivity sendEmptyMessage End");
            switch (msg.what)
            {
                case MESSAGE_FORCE_UPDATE:
                    AppLog.d(TAG, "zorvan+++CalllogActivity MESSAGE_FORCE_UPDATE IN");
                    adapter.changeData(sCallLog);
                    if (adapter != null && adapter.isEmpty())
                    {
                        dataIndicate.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    } else
                    {
                        dataIndicate.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    AppLog.d(TAG, "zorvan+++CalllogActivity MESSAGE_FORCE_UPDATE End");
                    break;
                default:
                    break;
            }
        }

    }
}
