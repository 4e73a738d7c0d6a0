/*
 * Lists contact phone-number rows and lets the user call, open or pick one. onResume starts a
 * thread that runs init to query Data rows with a non-empty name and number. That thread then
 * posts GET_CURSOR, so setAdapter binds the result on the main thread; onPause closes that cursor,
 * so the list is queried again on every resume. ContactListItemAdapter fills each row and stores
 * the row's columns in a per-view ContactListItemCache. onListItemClick reads that cache either to
 * return name and number to a PICK or GET_CONTENT caller or to open ContactInfoActivity. The
 * bottom bar adds contacts and the search button opens ContactSearch.
 */
package com.android.MiEasyMode.EContacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseListActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.R;

public class Contact extends BaseListActivity {

    private static final String TAG = "Contact";

    public final String[] contactsPROJECTION = new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,};

    public final String[] contactsPROJECTION2 = new String[] {
            Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,};

    public static final String DETAILSACTION = "com.talletia.contact.details";

    private static final int AddContact_ID = Menu.FIRST;

    private static final int EditContact_ID = Menu.FIRST + 1;

    private static final int SearchContact_ID = Menu.FIRST + 2;

    /**
     * Column order here fixes the SUMMARY_ index constants below; inserting or moving a column
     * shifts every index after it.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.TIMES_CONTACTED,
            Contacts.CONTACT_PRESENCE,
            Contacts.PHOTO_ID,
            Contacts.LOOKUP_KEY,
            Contacts.HAS_PHONE_NUMBER,
            "raw_contact_id",};

    static final int SUMMARY_ID_COLUMN_INDEX = 0;

    static final int SUMMARY_NAME_COLUMN_INDEX = 1;

    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;

    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;

    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;

    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;

    static final int SUMMARY_LOOKUP_KEY = 6;

    static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;

    static final int SUMMARY_NAME_RAW_CONTACT_ID_COLUMN_INDEX = 8;

    static final Uri DATA_URI = Data.CONTENT_URI;

    private String action;

    /**
     * Projection used by init; each VIEW_DATA_ constant below is a position in this array, and
     * bindView reads columns only by those positions, so the array and the constants must change
     * together.
     */
    static final String[] CONTACTS_VIEW_DATA_PROJECTION = new String[] {
            Data._ID,
            Data.RAW_CONTACT_ID,
            Data.CONTACT_ID,
            Data.MIMETYPE,
            Data.DATA1,
            Data.DISPLAY_NAME,
            Data.SORT_KEY_PRIMARY,
            Data.PHOTO_FILE_ID,
            Data.PHOTO_URI,
            Data.PHOTO_ID,
            Data.HAS_PHONE_NUMBER,};

    static final int VIEW_DATA_ID = 0;

    static final int VIEW_DATA_RAW_CONTACT_ID = 1;

    static final int VIEW_DATA_CONTACT_ID = 2;

    static final int VIEW_DATA_MIMETYPE = 3;

    static final int VIEW_DATA_DATA1 = 4;

    static final int VIEW_DATA_DISPLAY_NAME = 5;

    static final int VIEW_DATA_SORT_KEY_PRIMARY = 6;

    static final int VIEW_DATA_PHOTO_FILE_ID = 7;

    static final int VIEW_DATA_PHOTO_URI = 8;

    static final int VIEW_DATA_PHOTO_ID = 9;

    static final int VIEW_DATA_HAS_PHONE_NUMBER = 10;

    /**
     * Set to this activity in onCreate; used for intents, the adapter and, through getCursor, the
     * query.
     */
    private Context context;

    /**
     * Created on the first load and kept; later loads only swap its cursor.
     */
    private ContactListItemAdapter adapter = null;

    /**
     * Written by the loader thread in init, read by setAdapter on the main thread, and closed and
     * set to null in onPause.
     */
    private Cursor cursor = null;

    private void initPopuWindow() {
    }

    private static final int GET_CURSOR = 1001;

    /**
     * Uses the looper of the thread that builds the activity, the main thread, so setAdapter runs
     * there; returning false lets Handler's own handleMessage run afterwards, which does nothing
     * here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CURSOR:
                    AppLog.e(TAG, "handleMessage--GET_CURSOR--");
                    setAdapter();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Runs on a plain thread so the query stays off the main thread; the message it sends is what
     * moves the adapter work back to the main thread.
     */
    Runnable getCursor = new Runnable() {

        @Override
        public void run() {
            AppLog.e(TAG, "Runnable getCursor--run()");
            init(context);
            Message msg = mHandler.obtainMessage();
            msg.what = GET_CURSOR;
            mHandler.sendMessage(msg);
        }
    };

    protected void init(final Context context) {
        try {
            // Keeps only phone-number rows whose display name and number are both non-null and
            // non-empty.
            String selection = "((" + Data.DISPLAY_NAME + " NOTNULL) AND ("
                    + Data.MIMETYPE + "= '" + Phone.CONTENT_ITEM_TYPE + "' )"
                    + " AND (" + Data.DATA1 + " NOTNULL) AND (" + Data.DATA1
                    + " != '' )" + " AND (" + Data.DISPLAY_NAME + " != '' ))";
            // COLLATE LOCALIZED orders the sort keys by the device locale rather than by raw
            // character codes.
            String sortOrder = Data.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
            cursor = getContentResolver().query(DATA_URI, CONTACTS_VIEW_DATA_PROJECTION,
                    selection, null, sortOrder);
        } catch (Exception e) {
            // A failed query is only logged; the GET_CURSOR message is still sent, and setAdapter
            // binds whatever cursor holds.
            AppLog.e(TAG, "init  --e-", e);
        }

    }

    @Override
    protected void onBottomMenuItemClick(int menuId) {
        // Id 0 matches the add item built in onCreateMiOptionsMenu, whose last argument is 0; it
        // opens ContactEditor in insert mode.
        switch (menuId) {
            case 0:
                Intent it = new Intent(context, ContactEditor.class);
                it.setAction(Intent.ACTION_INSERT);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = Contact.this;
        // The launch action decides, at click time, whether a row is returned to the caller or
        // opened.
        action = getIntent().getAction();
        setContentLayout(R.layout.contacts_act_address_book);
        showBottomMenu(true);
        View v = findViewById(R.id.layout_ab_bottom_bar);
        // In pick or get-content mode the bottom bar is hidden, leaving the list to choose from.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            v.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // A launch without data gets the contacts URI, which onListItemClick uses as the base for
        // appending the row id.
        if (intent.getData() == null) {
            intent.setData(Contacts.CONTENT_URI);
        }

        Button searchContact = (Button)findViewById(R.id.contacts_search);
        searchContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.contacts_search:
                        Intent it = new Intent(context, ContactSearch.class);
                        startActivity(it);
                        break;
                }
            }
        });

        AppLog.e("Contact" + "onCreate", " is ok");

    }

    @Override
    protected void onCreateMiOptionsMenu() {
        CommonMenuItem addContact = new CommonMenuItem(R.string.contacts_add_contact,
                R.drawable.common_btn_bottom_add_nor, 0);
        addBottomMenuItem(addContact);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    @Override
    protected void onOptionMenuItemClick(int index) {
    }

    @Override
    protected void onPrepareMiOptionsMenu() {
    }

    class LayouOnKeyEvent implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    }

    class OnItemClickEvent implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent it = new Intent(context, ContactSearch.class);
            startActivity(it);

        }
    }

    /**
     * Per-row holder kept in the row view's tag: the two views bindView fills, plus a
     * ContentValues copy of the row's columns that click handling reads.
     */
    static final class ContactListItemCache {

        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);

        public TextView nameView;

        public ImageView photoView;

        ContentValues values = new ContentValues();

    }

    /**
     * Binds init's cursor into rows of contacts_item_contact; the cursor must have the columns of
     * CONTACTS_VIEW_DATA_PROJECTION in that order.
     */
    private final class ContactListItemAdapter extends ResourceCursorAdapter {

        public ContactListItemAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            AppLog.e(TAG, "bindView");
            // A view from newView already carries a cache; the null branch builds one for a view
            // without it, and the cache is tagged back at the end either way.
            ContactListItemCache cache = (ContactListItemCache)view.getTag();
            AppLog.e(TAG, "ContactListItemCache ---null0");
            TextView nameView;
            ImageView photoView;
            if (cache == null) {
                AppLog.e(TAG, "ContactListItemCache ---null1");
                cache = new ContactListItemCache();
                cache.nameView = (TextView)view.findViewById(R.id.text_contact_name);
                cache.photoView = (ImageView)view.findViewById(R.id.image_contact_face);
            }
            AppLog.e(TAG, "ContactListItemCache ---null2");
            nameView = cache.nameView;
            photoView = cache.photoView;

            String name = cursor.getString(VIEW_DATA_DISPLAY_NAME);
            cache.nameView.setText(name);
            cache.nameView.getPaint().setFakeBoldText(true);
            long photoid;
            long rawcontactId = cursor.getLong(VIEW_DATA_RAW_CONTACT_ID);
            // The photo lookup below uses contactId, not the data row id.
            final long contactId = cursor.getLong(VIEW_DATA_CONTACT_ID);
            AppLog.e("dev", "rawcontactId=" + rawcontactId);
            AppLog.e(TAG, "contactId=" + contactId);

            // HAS_PHONE_NUMBER is read as a string and parsed; only a value above 0 enables
            // tap-to-call on the photo.
            String IsPhone = cursor.getString(VIEW_DATA_HAS_PHONE_NUMBER);
            AppLog.e(TAG, "IsPhone=" + IsPhone);
            Boolean isPhone = Integer.parseInt(IsPhone) > 0;
            if (isPhone == true) {
                final String phoneNumber = cursor.getString(VIEW_DATA_DATA1);
                AppLog.e(TAG, "phoneNumber=" + phoneNumber);
                // An empty display name is replaced by the number on screen.
                if (name.isEmpty()) {
                    cache.nameView.setText(phoneNumber);
                }
                // The listener reads the number from the view's tag at tap time, so it uses the
                // number this bind stored there.
                photoView.setTag(phoneNumber);
                // Tapping the photo calls the contact's number
                photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String number = (String)v.getTag();
                        AppLog.e(TAG, "photoView.setOnClickListener-----number=" + number);
                        // Strips the +86 prefix, spaces and dashes before dialing; e.g. "+86
                        // 10-1234 5678" becomes "1012345678".
                        number = number.replace("+86", "");
                        number = number.replace(" ", "");
                        number = number.replace("-", "");

                        // ACTION_CALL starts the call at once rather than only showing the number
                        // in the dialer.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Contact.this.startActivity(intent);
                    }
                });
            }
            photoid = cursor.getLong(VIEW_DATA_PHOTO_ID);
            AppLog.e(TAG, "photoid=" + photoid);
            // A positive photo id means the contact has a photo; the default face is used when
            // there is none or the loaded bitmap is null.
            if (photoid > 0) {
                Bitmap photo = CountactUtils.getPhoto(context, contactId);
                if (photo != null) {
                    cache.photoView.setImageBitmap(photo);
                } else {
                    cache.photoView.setImageDrawable(getResources().getDrawable(
                            R.drawable.contacts_ico_def_face));
                }
            } else {
                cache.photoView.setImageDrawable(getResources().getDrawable(
                        R.drawable.contacts_ico_def_face));
            }
            // The same keys are rewritten on every bind, so a recycled view's cache always holds
            // the row it currently shows; onListItemClick depends on this.
            cache.values.put("data_id", cursor.getLong(VIEW_DATA_ID));
            cache.values.put("raw_contact_id", cursor.getLong(VIEW_DATA_RAW_CONTACT_ID));
            cache.values.put("contact_id", cursor.getLong(VIEW_DATA_CONTACT_ID));
            cache.values.put("mimetype", cursor.getString(VIEW_DATA_MIMETYPE));
            cache.values.put("number", cursor.getString(VIEW_DATA_DATA1));
            cache.values.put("name", cursor.getString(VIEW_DATA_DISPLAY_NAME));
            cache.values.put("sort_key", cursor.getString(VIEW_DATA_SORT_KEY_PRIMARY));
            cache.values.put("photo_file_id", cursor.getString(VIEW_DATA_PHOTO_FILE_ID));
            cache.values.put("photo_uri", cursor.getString(VIEW_DATA_PHOTO_URI));
            cache.values.put("photo_id", cursor.getLong(VIEW_DATA_PHOTO_ID));
            cache.values.put("has_phone_number", cursor.getString(VIEW_DATA_HAS_PHONE_NUMBER));

            AppLog.e(TAG, "-lll-bindView---cache.values=" + cache.values);

            view.setTag(cache);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            AppLog.e(TAG, "newView");
            // Creating the cache here means bindView normally finds it through the tag.
            final View view = super.newView(context, cursor, parent);
            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView)view.findViewById(R.id.text_contact_name);
            cache.photoView = (ImageView)view.findViewById(R.id.image_contact_face);
            view.setTag(cache);
            return view;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri contactUri = ContentUris.withAppendedId(getIntent().getData(), id);
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            // This cache was filled by bindView for the tapped row; id is the adapter's row id,
            // taken from the Data _ID column, so Key_id is the data row id, not the contact id.
            ContactListItemCache cache = (ContactListItemCache)v.getTag();
            Intent pickIntent = new Intent();

            pickIntent.putExtra("Key_id", id);
            String name = cache.values.getAsString("name");
            pickIntent.putExtra("name", name);
            String number = cache.values.getAsString("number");
            pickIntent.putExtra("number", number);
            // The caller gets RESULT_OK with Key_id, name and number, then the picker closes.
            setResult(Activity.RESULT_OK, pickIntent);
            finish();
        } else {
            ContactListItemCache cache = (ContactListItemCache)v.getTag();
            AppLog.e(TAG, "--lll--Cache.values--onListItemClick--" + cache.values);
            Intent intent = new Intent(this, ContactInfoActivity.class);
            // ContentValues is Parcelable, so the whole cache map goes to ContactInfoActivity as
            // one VALUES extra.
            intent.putExtra("VALUES", cache.values);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.e(TAG, "info onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.e(TAG, "info onResume");
        // A new loader thread starts on every resume; together with onPause closing the cursor,
        // this reloads the list each time the screen returns.
        Thread loadThread = new Thread(getCursor);
        loadThread.start();
    }

    protected void setAdapter() {
        // The first load builds the adapter; later loads use changeCursor, which swaps in the new
        // cursor and closes the one it replaces.
        if (adapter == null) {
            adapter = new ContactListItemAdapter(context, R.layout.contacts_item_contact, cursor);
            this.setListAdapter(adapter);
        } else {
            adapter.changeCursor(cursor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.e(TAG, "info onPause");
        // Closing the cursor and clearing the field means the next onResume always starts from a
        // fresh query.
        if (cursor != null) {
            AppLog.e(TAG, "onPause cursor.close()");
            cursor.close();
            cursor = null;
        }
    }

}
