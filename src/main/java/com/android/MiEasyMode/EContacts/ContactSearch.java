/*
 * Shows a searchable list of contacts that have a phone number, and either returns the chosen one
 * to the caller or opens its detail screen. On resume, a background HandlerThread queries all
 * phone rows and copies those matching the current query into an in-memory cursor. Each keystroke
 * queues a fresh filtering pass over that same full cursor on the same thread. Results reach the
 * list through mHandler, which runs on the activity's thread and swaps the adapter's cursor. The
 * fields cursor, searchCursor, newtextchange and isInitCursor are shared by both threads, and
 * isInitCursor lets a newer keystroke cut short a pass that is already running.
 */
package com.android.MiEasyMode.EContacts;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

/**
 * Search screen over phone-number rows. The full list is queried and filtered on one
 * HandlerThread. Results are swapped into the adapter only on the thread that created the
 * activity.
 */
public class ContactSearch extends ListActivity implements SearchView.OnQueryTextListener {

    /**
     * Positions of each column in CONTACTS_SUMMARY_PROJECTION, from 0 for the row id up to 9 for
     * the primary sort key.
     */
    final static int SUMMARY_ID_COLUMN_INDEX = 0;

    final static int SUMMARY_NAME_COLUMN_INDEX = 1;

    final static int SUMMARY_STARRED_COLUMN_INDEX = 2;

    final static int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;

    final static int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;

    final static int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;

    final static int SUMMARY_LOOKUP_KEY = 6;
    
    final static int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;

    final static int SUMMARY_NAME_RAW_CONTACT_ID_COLUMN_INDEX = 8;
    final static int SUMMARY_SORT_KEY = 9;

    /**
     * Ten columns; their order must stay in step with the SUMMARY_* indexes above.
     */
    final static String[] CONTACTS_SUMMARY_PROJECTION = new String[] { Phone._ID, // 0
            Phone.DISPLAY_NAME, // 1
            Phone.STARRED, // 2
            Phone.TIMES_CONTACTED, // 3
            Phone.CONTACT_PRESENCE, // 4
            Phone.PHOTO_ID, // 5
            Phone.LOOKUP_KEY, // 6
            Phone.HAS_PHONE_NUMBER, // 7
            Phone.RAW_CONTACT_ID,
            RawContacts.SORT_KEY_PRIMARY
    };

    private static final String TAG = "ContactSearch";

    public final String[] contactsPROJECTION = new String[] {
            Phone._ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER
    };

    public final String[] contactsPROJECTION2 = new String[] {
            Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER
    };

    private Context context;

    private String action;

    public View addContactView = null;

    private static final int AddContact_ID = 1;

    private static final int EditContact_ID = 2;

    private ContactListItemAdapter adapter = null;

    private SearchView searchView;

    /**
     * Message codes: GET_CURSOR reports that a load has finished, and UP_CURSOR asks myHandler for
     * a filter pass or asks mHandler for a cursor swap.
     */
    private static final int GET_CURSOR = 1001;

    private static final int UP_CURSOR = 1002;

    private Cursor cursor = null;

    /**
     * Latest filtered copy, written on the background thread and read by mHandler; null when a
     * pass was cut short, failed or found no source rows.
     */
    private Cursor searchCursor = null;

    /**
     * Latest query text. It is volatile because the UI thread writes it and the filter thread
     * reads it, and it stays null until the first keystroke, which makes a pass copy every row.
     */
    private volatile String newtextchange = null;

    /**
     * Cleared by each keystroke so that a running pass stops reading rows and drops its result;
     * MyHandler sets it again before starting the next pass.
     */
    private volatile boolean isInitCursor = true;

    private MyHandler myHandler = null;

    /**
     * Created without a looper, so it is bound to the thread that builds the activity and delivers
     * results there, where adapter changes are allowed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CURSOR:
                    setAdapter();
                    break;

                case UP_CURSOR:
                    // Reads the field at delivery time, so it picks up whichever pass finished
                    // last.
                    updateLayout(searchCursor);
                    break;

                default:
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing
            // here.
            return false;
        }
    });

    /**
     * Runs on the HandlerThread, posted from onResume, so it never overlaps a filter pass. It loads
     * the list filtered by the current text, then posts GET_CURSOR so setAdapter runs on the
     * activity's thread.
     */
    Runnable getCursor = new Runnable() {

        @Override
        public void run() {
            init(context);
            Message msg = mHandler.obtainMessage();
            msg.what = GET_CURSOR;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Per-row holder kept in the view tag: the row's views plus a snapshot of its column values,
     * which onListItemClick reads back.
     */
    static final class ContactListItemCache {

        public TextView nameView;

        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);

        ContentValues values = new ContentValues();

        public ImageView photoView;
    }

    /**
     * Builds initials from the key's first character plus each uppercase A–Z letter that follows a
     * space at index 2 or later, so "LI 李 MING 明" gives "LM". A key with no character in
     * U+4E00–U+9FAF gives a single space, which startsWith matches only for an empty or one-space
     * query.
     */
    private String getjianpin(String sortKey) {
        String pinyin = "";
        if (!sortKey.matches(".*[\u4E00-\u9FAF].*")) {
            // 如果不是中文
            return " ";
        } else {
            pinyin = sortKey.charAt(0) + "";
            for (int i = 0; i < sortKey.length(); i++) {
                if (sortKey.charAt(i) >= 'A' && sortKey.charAt(i) <= 'Z') {
                    if (i > 1 && sortKey.charAt(i - 1) == ' ') {
                        pinyin += sortKey.charAt(i);
                    }
                }
            }
        }
        return pinyin;
    }

    /**
     * Joins every uppercase A–Z letter of the key and drops spaces and other characters, so "LI 李
     * MING 明" gives "LIMING" and typing "lim" matches it after upper-casing. Keys with no
     * character in U+4E00–U+9FAF give a single space.
     */
    private String getquanpin(String sortKey) {
        String pinyin = "";
        if (!sortKey.matches(".*[\u4E00-\u9FAF].*")) {
            // 如果不是中文
            return " ";
        } else {
            for (int i = 0; i < sortKey.length(); i++) {
                if (sortKey.charAt(i) >= 'A' && sortKey.charAt(i) <= 'Z') {

                    pinyin += sortKey.charAt(i);

                }
            }
        }
        return pinyin;
    }

    /**
     * Binds rows of the filtered MatrixCursor, reading columns by the positions loadRecord writes
     * them in.
     */
    private final class ContactListItemAdapter extends ResourceCursorAdapter {
        public ContactListItemAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            AppLog.e(TAG, "bindView");
            // newView already sets the tag; this branch rebuilds the holder if it is missing.
            ContactListItemCache cache = (ContactListItemCache) view.getTag();
            if (cache == null) {
                cache = new ContactListItemCache();
                cache.nameView = (TextView) view.findViewById(R.id.text_contact_name);
                cache.photoView = (ImageView) view.findViewById(R.id.image_contact_face);
            }

            TextView nameView = cache.nameView;
            ImageView photoView = cache.photoView;

            String name = cursor.getString(5);
            cache.nameView.setText(name);
            cache.nameView.getPaint().setFakeBoldText(true);

            long contactId = cursor.getLong(2);
            AppLog.e("lsy", "rawcontactId=" + cursor.getLong(1));
            AppLog.e(TAG, "contactId=" + contactId);
            // has_phone_number arrives as text and is parsed; when it is above zero and the name
            // is empty, the number is shown in the name's place.
            String IsPhone = cursor.getString(10);
            AppLog.e(TAG, "IsPhone=" + IsPhone);
            if (Integer.parseInt(IsPhone) > 0) {
                String phoneNumber = cursor.getString(4);
                AppLog.e(TAG, "phoneNumber=" + phoneNumber);
                if (name.isEmpty()) {
                    cache.nameView.setText(phoneNumber);
                }
            }

            // A stored photo is looked up by contact id only when photo_id is positive. Otherwise,
            // or if loading returns null, the default face is set, which also clears a recycled
            // view's old picture.
            long photoid = cursor.getLong(9);
            AppLog.e(TAG, "photoid=" + photoid);
            if (photoid > 0) {
                Bitmap personelPhoto = CountactUtils.getPhoto(context, contactId);
                if (personelPhoto != null) {
                    cache.photoView.setImageBitmap(personelPhoto);
                } else {
                    cache.photoView.setImageDrawable(getResources().getDrawable(
                            R.drawable.contacts_ico_def_face));
                }
            } else {
                cache.photoView.setImageDrawable(getResources().getDrawable(
                        R.drawable.contacts_ico_def_face));
            }

            // All eleven keys are rewritten on every bind, so a recycled view's holder never keeps
            // values from its previous row.
            cache.values.put("data_id", cursor.getLong(0));
            cache.values.put("raw_contact_id", cursor.getLong(1));
            cache.values.put("contact_id", cursor.getLong(2));
            cache.values.put("mimetype", cursor.getString(3));
            cache.values.put("number", cursor.getString(4));
            cache.values.put("name", cursor.getString(5));
            cache.values.put("sort_key", cursor.getString(6));
            cache.values.put("photo_file_id", cursor.getString(7));
            cache.values.put("photo_uri", cursor.getString(8));
            cache.values.put("photo_id", cursor.getLong(9));
            cache.values.put("has_phone_number", cursor.getString(10));
            AppLog.e(TAG, "-lll-bindView---cache.values=" + cache.values);
            view.setTag(cache);
        }

        /**
         * The holder is created once per inflated view, so bindView can skip findViewById when the
         * view is reused.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            AppLog.e(TAG, "newView");
            final View view = super.newView(context, cursor, parent);

            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.text_contact_name);
            cache.photoView = (ImageView) view.findViewById(R.id.image_contact_face);
            view.setTag(cache);
            return view;
        }
    }

    /**
     * Copies the current row's first eleven columns, in order, as one new row of toCursor. Reading
     * by position relies on Contact.CONTACTS_VIEW_DATA_PROJECTION listing the columns in this
     * order, and that projection's length sets the row width.
     */
    private void loadRecord(Cursor fromCursor, MatrixCursor toCursor) {
        Object results[] = new Object[Contact.CONTACTS_VIEW_DATA_PROJECTION.length];
        results[0] = fromCursor.getLong(0); // data_id
        results[1] = fromCursor.getLong(1); // raw_contact_id
        results[2] = fromCursor.getLong(2); // contact_id
        results[3] = fromCursor.getString(3); // mimetype
        results[4] = fromCursor.getString(4); // number
        results[5] = fromCursor.getString(5); // name
        results[6] = fromCursor.getString(6); // sort_key
        results[7] = fromCursor.getString(7); // photo_file_id
        results[8] = fromCursor.getString(8); // photo_uri
        results[9] = fromCursor.getLong(9); // photo_id
        results[10] = fromCursor.getString(10); // has_phone_number

        toCursor.addRow(results);
    }

    /**
     * Returns null when the source is missing, closed or empty, when a read throws, or when a
     * keystroke interrupts the pass. With isText set and non-null text, a row is kept if its name
     * starts with the text as typed, or if its sort key, full pinyin letters or initials start
     * with the upper-cased text; an empty text keeps every row. Otherwise each row is copied.
     */
    private MatrixCursor searchCursor(Cursor cursor, String textchange, boolean isText) {
        MatrixCursor searchCursor = null;
        if (cursor == null || cursor.isClosed()) {
            return searchCursor;
        }
        int curCount = cursor.getCount();
        AppLog.e(TAG, "searchCursor  --curCount=" + curCount);
        if (curCount < 1) {
            return searchCursor;
        }
        // Sized to the source count, the most rows a pass can keep.
        MatrixCursor matrixCursor = new MatrixCursor(Contact.CONTACTS_VIEW_DATA_PROJECTION, curCount);
        try {
            // Rewinds before the first moveToNext, since an earlier pass over the same shared
            // cursor left it at the end.
            cursor.moveToPosition(-1);

            boolean match = false;
            if (isText && textchange != null) {
                // Checking isInitCursor on each row lets a new keystroke stop the scan part-way.
                while (cursor.moveToNext() && isInitCursor) {
                    match = false;
                    String tempChange = textchange.toUpperCase();
                    String DisplayName = cursor.getString(5);
                    String sortKey = cursor.getString(6);
                    String upperKey = sortKey.toUpperCase();
                    // The name check is case-sensitive; the later checks compare in upper case, so
                    // "zh" matches a sort key starting with "ZH".
                    if (DisplayName.startsWith(textchange)) {
                        match = true;
                    } else if (upperKey.startsWith(tempChange)) {
                        match = true;
                    } else if (sortKey.startsWith(tempChange)) {
                        match = true;
                    } else if (getquanpin(sortKey).startsWith(tempChange)) {
                        match = true;
                    } else if (getjianpin(sortKey).startsWith(tempChange)) {
                        match = true;
                    }

                    if (match) {
                        loadRecord(cursor, matrixCursor);
                        match = false;
                    }
                }
            } else {
                while (cursor.moveToNext() && isInitCursor) {
                    loadRecord(cursor, matrixCursor);
                }
            }

        } catch (Exception e) {
            AppLog.e(TAG, "cursor-close()  -searchCursor---e=", e);
            return searchCursor;
        }
        // a newer query has started meanwhile: drop this result
        if (isInitCursor) {
            searchCursor = matrixCursor;
        }
        return searchCursor;
    }

    /**
     * Runs filter passes on the HandlerThread's looper; each message filters the full list with
     * the latest text and asks mHandler to show the result.
     */
    class MyHandler extends Handler {

        public MyHandler() {
            super();
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AppLog.e(TAG, "handleMessage-------------");
            // Set again before the pass so that the loop runs; a keystroke arriving during the
            // pass clears it again and queues the next message.
            isInitCursor = true;
            searchCursor = searchCursor(cursor, getTextChange(), true);
            // UP_CURSOR is sent even when the result is null; updateLayout then leaves the list as
            // it was.
            Message pmsg = mHandler.obtainMessage();
            pmsg.what = UP_CURSOR;
            mHandler.sendMessage(pmsg);
        }
    }

    public String getTextChange() {
        return newtextchange;
    }

    /**
     * Keeps only phone rows with a non-empty name and number, ordered by sort_key. The previous
     * cursor is closed first, as a resume without a stop still holds it. If the query throws, the
     * search below yields null.
     */
    protected void init(Context context) {
        try {
            if (cursor != null) {
                cursor.close();
            }
            // The selection keeps phone-type data rows with a non-null, non-empty name and number;
            // rows come sorted by sort key in locale order.
            cursor = getContentResolver().query(
                    Contact.DATA_URI,
                    Contact.CONTACTS_VIEW_DATA_PROJECTION,
                    "((display_name NOTNULL) AND (mimetype= 'vnd.android.cursor.item/phone_v2' ) AND (data1 NOTNULL) "
                            + "AND (data1 != '' ) AND (display_name != '' ))",
                    null, "sort_key COLLATE LOCALIZED ASC");
        } catch (Exception e) {
            AppLog.e(TAG, "isOneNumber  --e-", e);
        }
        // Filters with the last typed text, so a reload keeps the user's filter.
        searchCursor = searchCursor(cursor, getTextChange(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // the chosen style.
        int myTheme = CountactUtils.getMyTheme(getApplicationContext());
        setTheme(myTheme);
        super.onCreate(savedInstanceState);
        context = this;
        action = getIntent().getAction();

        setContentView(R.layout.contacts_search_address_book);
        addContactView = findViewById(R.id.layout_ab_bottom_bar);

        if (Intent.ACTION_PICK.equals(action)) {
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
        }

        Intent listIntent = getIntent();
        // Supplies a default data Uri when the caller gave none, since onListItemClick appends the
        // row id to it.
        if (null == listIntent.getData()) {
            listIntent.setData(ContactsContract.Contacts.CONTENT_URI);
        }

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.contacts_search_hint));

        AppLog.e("ContactSearchonCreate", " is ok");
        // Loading and filtering share this one thread, so a load posted from onResume and the
        // filter messages run strictly one after another.
        HandlerThread handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();
        myHandler = new MyHandler(handlerThread.getLooper());

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppLog.e(TAG, "--lll----onListItemClick--long id=" + id);
        ContentUris.withAppendedId(getIntent().getData(), id);
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {

            // Picker mode returns the row id plus the name and number saved by bindView, then
            // closes the screen.
            ContactListItemCache cache = (ContactListItemCache) v.getTag();
            Intent data = new Intent();
            data.putExtra("Key_id", id);
            data.putExtra("name", cache.values.getAsString("name"));
            data.putExtra("number", cache.values.getAsString("number"));
            setResult(RESULT_OK, data);

            finish();
            return;
        } else {
            // Otherwise the detail screen opens with the whole saved row.
            ContactListItemCache cache = (ContactListItemCache) v.getTag();
            AppLog.e(TAG, "--lll--Cache.values--onListItemClick--" + cache.values);
            Intent i = new Intent(ContactSearch.this, ContactInfoActivity.class);
            i.putExtra("VALUES", cache.values);
            startActivity(i);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.e(TAG, "info onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the filter thread; a list loaded after onStop is closed here.
        myHandler.getLooper().quit();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        AppLog.e(TAG, "onQueryTextChange----newText=" + newText);
        setTextChange(newText);
        Message msg = myHandler.obtainMessage();
        msg.what = UP_CURSOR;
        // Drops passes still queued so only the newest text is filtered; clearing isInitCursor
        // then stops the pass that is already running.
        myHandler.removeMessages(UP_CURSOR);
        isInitCursor = false;
        myHandler.sendMessage(msg);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String arg0) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.e(TAG, "info onResume");
        // Each resume reloads the list on the background thread, since onStop closed both cursors.
        myHandler.post(getCursor);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.e(TAG, "info onStop");
        // Nulled after closing so that init does not close this cursor a second time.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (searchCursor != null) {
            searchCursor.close();
            searchCursor = null;
        }
    }

    /**
     * The first load creates the adapter over searchCursor, and a null cursor gives an empty list.
     * Later loads go through UP_CURSOR to swap the cursor instead of replacing the adapter.
     */
    protected void setAdapter() {
        if (adapter == null) {
            adapter = new ContactListItemAdapter(context, R.layout.contacts_item_contact,
                    searchCursor);
            setListAdapter(adapter);
        } else {
            AppLog.e(TAG, " setAdapter-up-");
            Message msg = mHandler.obtainMessage();
            msg.what = UP_CURSOR;
            mHandler.sendMessage(msg);
        }
    }

    public void setTextChange(String change) {
        newtextchange = change;
    }

    /**
     * changeCursor closes the previous cursor; a null cursor is ignored, so the list keeps its
     * last rows.
     */
    public void updateLayout(Cursor cursor) {
        if (adapter != null && cursor != null) {
            adapter.changeCursor(cursor);
        }
    }
}
