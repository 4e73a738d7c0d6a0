/*
 * Defines the column names, projection arrays, column indexes, request codes and `ContentValues`
 * keys used by the contact screens, plus two synchronized static lookups against the contacts
 * provider. `getPhoneNumber` returns the first phone number stored for one contact/raw-contact
 * pair. `getupValues` loads a single data row by its id into a `ContentValues` keyed by the
 * `VALUE_*` constants. `ContactInfoActivity` relies on that map: it reads the ids from it and
 * replaces its copy with a fresh one on each refresh. Both methods synchronize on the class, so
 * they never run at the same time, and both close their cursor on every path.
 */
package com.android.MiEasyMode.EContacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * Implementing `BaseColumns` brings the inherited `_ID` name into scope, which `PROJECTION` uses
 * as its first column.
 */
public class ContactColumn implements BaseColumns {

    private static final String TAG = "ContactColumn";

    /**
     * Each index is the previous one plus one, so inserting a constant shifts every index after
     * it.
     */
    public static final int _ID_COLUMN = 0;
    public static final int NAME_COLUMN = _ID_COLUMN + 1;

    public static final int MOBILE_COLUMN = NAME_COLUMN + 1;
    public static final int EMAIL_COLUMN = MOBILE_COLUMN + 1;
    public static final int CREATED_COLUMN = EMAIL_COLUMN + 1;
    public static final int MODIFIED_COLUMN = CREATED_COLUMN + 1;
    public static final String NAME = "name";

    public static final String MOBILE = "mobileNumber";
    public static final String EMAIL = "email";
    public static final String CREATED = "createdDate";
    public static final String MODIFIED = "modifiedDate";

    /**
     * The four names here sit at positions 0–3, matching `_ID_COLUMN`, `NAME_COLUMN`,
     * `MOBILE_COLUMN` and `EMAIL_COLUMN`.
     */
    public final static String[] PROJECTION = new String[] {
            _ID, NAME, MOBILE, EMAIL
    };

    /**
     * The position of each entry must match the `CONTACTS_SUMMARY_*` index constants below; for
     * example, "raw_contact_id" at position 4 is read through
     * `CONTACTS_SUMMARY_NAME_RAW_CONTACT_ID_COLUMN_INDEX`.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Contacts.DISPLAY_NAME, // 1
            ContactsContract.Contacts.PHOTO_ID, // 2
            ContactsContract.Contacts.HAS_PHONE_NUMBER, // 3
            "raw_contact_id", // 4
    };

    public static final int CONTACTS_SUMMARY_COLUMN_ID = 0;
    public static final int CONTACTS_SUMMARY_COLUMN_NAME = 1;
    public static final int CONTACTS_SUMMARY_COLUMN_PHOTO_ID = 2;
    public static final int CONTACTS_SUMMARY_COLUMN_HAS_PHONE_NUMBER = 3;
    public static final int CONTACTS_SUMMARY_NAME_RAW_CONTACT_ID_COLUMN_INDEX = 4;
    /**
     * `ContactInfoActivity` passes `EDITCONTACT` to `startActivityForResult` and checks for it
     * again in `onActivityResult`.
     */
    public static final int EDITCONTACT = 1;
    public static final int INSERTCONTACT = 2;
    /**
     * These keys name the entries that `getupValues` puts into its result map, and
     * `ContactInfoActivity` reads back those same entries.
     */
    public static final String VALUE_CONTACT_ID = "contact_id";
    public static final String VALUE_DATA_ID = "data_id";
    public static final String VALUE_RAW_CONTACT_ID = "raw_contact_id";
    public static final String VALUE_MIMETYPE = "mimetype";
    public static final String VALUE_NUMBER = "number";
    public static final String VALUE_NAME = "name";
    public static final String VALUE_SORT_KEY = "sort_key";
    public static final String VALUE_PHOTO_FILE_ID = "photo_file_id";
    public static final String VALUE_PHOTO_URI = "photo_uri";
    public static final String VALUE_PHOTO_ID = "photo_id";
    public static final String VALUE_HAS_PHONE_NUMBER = "has_phone_number";

    /**
     * The ids are pasted into the selection as raw SQL text, so they must be numeric strings. The
     * method returns null when no row matches or when the query throws, since the caught exception
     * leaves `number` null. Otherwise it returns the `NUMBER` of the first row.
     */
    public synchronized static String getPhoneNumber(Context context,String contactId, String rawcontactId) {
        Cursor phone = null;
        String number = null;
        try{
            // For example, contactId "5" and rawcontactId "7" give the selection "contact_id = 5
            // AND raw_contact_id = 7".
            String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                    + contactId
                    + " AND "
                    + ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
                    + " = "
                    + rawcontactId;
            phone = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where,null, null);
            AppLog.e(TAG, "rawcontactId" + rawcontactId);
            AppLog.e(TAG, "Cursor phones size=" + phone.getCount());
            // Returning from inside the try still runs the finally block, so the cursor is closed
            // on this path too.
            if (phone.getCount() < 1) {
                return null;
            } else {
                if (phone.moveToFirst()) {
                    number = phone
                            .getString(phone
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    AppLog.e(TAG, "getPhoneNumber-----number=" + number);
                }
            }
        }catch (Exception e) {
            AppLog.e(TAG, "isOneNumber  --e-",e);
        }finally{
            if(phone != null){
                phone.close();
            }
        }
        return number;
    }

    /**
     * Looks up one row of `Contact.DATA_URI` by `dataId`. It returns null when nothing matches or
     * the query throws. If a row matches but the cursor cannot move to it, it returns an empty
     * `ContentValues`. Otherwise it returns a map with eleven entries.
     */
    public static synchronized ContentValues getupValues(Context context,String contactId, String rawcontactId, String dataId){
        ContentValues values = new ContentValues();
        AppLog.e(TAG, "UIupdata---------getupValues");
        Cursor cursor = null;
        // Select the data row with the given id that has a non-empty display name.
        StringBuilder where = new StringBuilder();
        where.append("((");
        where.append("display_name") ;
        where.append(" NOTNULL) AND (");
        where.append("_id") ;
        where.append("= ");
        where.append(dataId);
        where.append(" ) AND (");
        where.append("display_name") ;
        where.append(" != '' ))");
        final String sortOrder = "display_name" + " COLLATE LOCALIZED ASC";
        try{
            cursor = context.getContentResolver().query(Contact.DATA_URI,
                    Contact.CONTACTS_VIEW_DATA_PROJECTION, where.toString(),
                    null, sortOrder);
            int curCount = cursor.getCount();
            AppLog.e(TAG, "getupValues  --curCount="+curCount);
            // A null result makes `ContactInfoActivity.updataUI` finish the screen.
            if(curCount < 1){
                return null;
            }else{
               if(cursor.moveToFirst()){
                   // Indexes 0–10 are read by position, so they must follow the column order of
                   // `Contact.CONTACTS_VIEW_DATA_PROJECTION`. Reordering that projection silently
                   // mislabels these values.
                   values.put(VALUE_DATA_ID, cursor.getLong(0));
                   values.put(VALUE_RAW_CONTACT_ID, cursor.getLong(1));
                   values.put(VALUE_CONTACT_ID, cursor.getLong(2));
                   values.put(VALUE_MIMETYPE,cursor.getString(3));
                   values.put(VALUE_NUMBER,cursor.getString(4));
                   values.put(VALUE_NAME,cursor.getString(5));
                   values.put(VALUE_SORT_KEY,cursor.getString(6));
                   values.put(VALUE_PHOTO_FILE_ID,cursor.getString(7));
                   values.put(VALUE_PHOTO_URI,cursor.getString(8));
                   values.put(VALUE_PHOTO_ID, cursor.getLong(9));
                   values.put(VALUE_HAS_PHONE_NUMBER,cursor.getString(10));
                   AppLog.e(TAG, "UIupdata---------getupValues--v-"+ values);
               }else{
                   AppLog.e(TAG, "getupValues  --cursor.moveToFirst() --null");
               }
            }
        }catch (Exception e) {
            AppLog.e(TAG, "getupValues  --e-",e);
            // The finally block still runs after this return, so the cursor is closed before null
            // reaches the caller.
            return null;
        }finally{
            AppLog.e(TAG, "getupValues  --finally--");
            if (cursor != null) {
                AppLog.e(TAG, "cursor  --close-");
                cursor.close();
            }
        }
        AppLog.e(TAG, "getupValues  --return-v-"+values);
        return values;
    }
}
