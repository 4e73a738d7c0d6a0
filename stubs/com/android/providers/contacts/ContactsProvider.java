/*
 * Stand-in for the device's contacts provider, authority com.android.contacts, on an in-memory
 * SQLite database. One raw contact is one contact (its contact_id is its own _id). It serves:
 * raw_contacts[/#], data[/#] (selections run on the view view_data, which joins the mimetype,
 * the contact's display_name, sort_key, photo and has_phone_number), data/phones and
 * data/phones/filter/<text> (Phone.CONTENT_URI, Phone.CONTENT_FILTER_URI), contacts[/#],
 * contacts/#/photo (the thumbnail blob), phone_lookup/<number> (PhoneLookup), photo_dimensions,
 * and photo files: raw_contacts/#/display_photo (write or read), contacts/#/display_photo and
 * display_photo/<photo_file_id> (read). A contact's display name is its structured name, else its
 * first number; its sort key spells each Chinese character's pinyin before it ("LI 李 SI 四").
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.Transliterator;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final String PHOTO_URI = "'content://com.android.contacts/display_photo/'";
    private static final String CONTACT_COLUMNS = "r.contact_id AS contact_id, r.display_name,"
            + " r.sort_key, r.starred, r.account_name, r.account_type, r._id AS lookup,"
            + " p._id AS photo_id, p.data14 AS photo_file_id,"
            + " CASE WHEN p.data14 IS NULL THEN NULL ELSE " + PHOTO_URI + " || p.data14 END"
            + " AS photo_uri, CASE WHEN p._id IS NULL THEN NULL ELSE"
            + " 'content://com.android.contacts/contacts/' || r._id || '/photo' END"
            + " AS photo_thumb_uri, EXISTS (SELECT 1 FROM data x JOIN mimetypes y"
            + " ON x.mimetype_id = y._id WHERE x.raw_contact_id = r._id AND y.mimetype = '"
            + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number";
    private static final String PHOTO_JOIN = " LEFT JOIN (SELECT d._id, d.raw_contact_id,"
            + " d.data14 FROM data d JOIN mimetypes m ON d.mimetype_id = m._id WHERE m.mimetype = '"
            + Photo.CONTENT_ITEM_TYPE + "') p ON p.raw_contact_id = r._id";

    private SQLiteDatabase db;
    private Transliterator pinyin;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY, mimetype TEXT UNIQUE)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, aggregation_mode INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, display_name TEXT,"
                + " sort_key TEXT)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype_id INTEGER, is_primary INTEGER DEFAULT 0"
                + columns + ")");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, m.mimetype,"
                + CONTACT_COLUMNS + " FROM data d JOIN mimetypes m ON d.mimetype_id = m._id"
                + " JOIN raw_contacts r ON d.raw_contact_id = r._id" + PHOTO_JOIN);
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, " + CONTACT_COLUMNS
                + " FROM raw_contacts r" + PHOTO_JOIN);
        db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id,"
                + " data1 AS number, data2 AS type, data3 AS label, display_name, photo_id,"
                + " photo_uri, photo_thumb_uri, lookup, starred FROM view_data WHERE mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = "view_data";
        String where = null;
        String[] whereArgs = null;
        switch (path.get(0)) {
            case "raw_contacts":
                table = "raw_contacts";
                break;
            case "contacts":
                table = "view_contacts";
                if (path.size() > 2) {
                    table = "view_data";
                    where = "contact_id = " + Long.parseLong(path.get(1)) + " AND mimetype = '"
                            + Photo.CONTENT_ITEM_TYPE + "'";
                }
                break;
            case "data":
                if (path.size() > 1 && path.get(1).equals("phones")) {
                    where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
                    if (path.size() > 3) {
                        where += " AND (display_name LIKE ? || '%' OR sort_key LIKE ? || '%'"
                                + " OR data1 LIKE '%' || ? || '%')";
                        whereArgs = new String[] {path.get(3), path.get(3), path.get(3)};
                    }
                }
                break;
            case "phone_lookup":
                table = "view_phone_lookup";
                where = "data_id IN (" + matchingNumbers(path.get(1)) + ")";
                break;
            case "photo_dimensions":
                MatrixCursor dimensions = new MatrixCursor(new String[] {
                        ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM,
                        ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM});
                // Fixed sizes here; the real provider reports the display and thumbnail sizes
                // configured for the device.
                dimensions.addRow(new Object[] {720, 96});
                return dimensions;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (path.size() == 2 && !path.get(0).equals("phone_lookup") && where == null) {
            where = "_id = " + Long.parseLong(path.get(1));
        }
        loadThumbnails();
        Cursor cursor = db.query(table, projection, and(where, selection),
                join(whereArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(),
                ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** The ids of the phone rows whose number is the same as number, by the device's rule. */
    private String matchingNumbers(String number) {
        StringBuilder ids = new StringBuilder("-1");
        Cursor phones = db.rawQuery("SELECT _id, data1 FROM view_data WHERE mimetype = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE});
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(getContext(), phones.getString(1), number)) {
                ids.append(',').append(phones.getLong(0));
            }
        }
        phones.close();
        return ids.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        long id;
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            id = db.insert("raw_contacts", "account_name", values);
            // Each raw contact becomes its own contact; the real provider aggregates raw contacts
            // of one person into a shared contact_id.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        } else {
            putMimetypeId(values);
            id = db.insert("data", null, values);
            refreshNames();
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String where = path.size() == 2 ? "_id = " + Long.parseLong(path.get(1)) : null;
        int count;
        if (path.get(0).equals("raw_contacts")) {
            count = db.update("raw_contacts", values, and(where, selection), selectionArgs);
        } else {
            values = new ContentValues(values);
            putMimetypeId(values);
            count = db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE "
                    + (and(where, selection) == null ? "1" : and(where, selection)) + ")",
                    selectionArgs);
            refreshNames();
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String where = and(path.size() == 2 ? "_id = " + Long.parseLong(path.get(1)) : null,
                selection);
        String inner = where == null ? "1" : where;
        int count;
        if (path.get(0).equals("data")) {
            count = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + inner + ")",
                    selectionArgs);
        } else {
            String table = path.get(0).equals("contacts") ? "view_contacts" : "raw_contacts";
            String ids = "SELECT _id FROM " + table + " WHERE " + inner;
            db.delete("data", "raw_contact_id IN (" + ids + ")", selectionArgs);
            // Rows are removed at once, where the real provider, for callers other than sync
            // adapters, first only marks raw contacts deleted.
            count = db.delete("raw_contacts", "_id IN (" + ids + ")", selectionArgs);
        }
        refreshNames();
        changed();
        return count;
    }

    /**
     * Photo files: writing raw_contacts/#/display_photo makes the raw contact's photo row (its
     * photo_file_id is the row's own _id); reading takes that file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        long fileId;
        if (path.get(0).equals("display_photo")) {
            fileId = Long.parseLong(path.get(1));
        } else {
            long rawContactId = Long.parseLong(path.get(1));
            Cursor photo = db.rawQuery("SELECT photo_file_id FROM view_contacts WHERE _id = ?",
                    new String[] {String.valueOf(rawContactId)});
            fileId = photo.moveToFirst() && !photo.isNull(0) ? photo.getLong(0) : -1;
            photo.close();
            if (fileId < 0 && !mode.equals("r")) {
                ContentValues values = new ContentValues();
                values.put("raw_contact_id", rawContactId);
                values.put("mimetype", Photo.CONTENT_ITEM_TYPE);
                putMimetypeId(values);
                fileId = db.insert("data", null, values);
                db.execSQL("UPDATE data SET data14 = _id WHERE _id = " + fileId);
                changed();
            }
        }
        if (!mode.equals("r")) {
            db.execSQL("UPDATE data SET data15 = NULL WHERE _id = " + fileId);
        }
        File file = new File(getContext().getFilesDir(), "contact_photo_" + fileId);
        if (mode.equals("r") && !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, mode.equals("r")
                ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    /** Fills the thumbnail (data15) of each photo row written since the last read. */
    private void loadThumbnails() {
        Cursor c = db.rawQuery("SELECT _id FROM data WHERE data14 = _id AND data15 IS NULL", null);
        while (c.moveToNext()) {
            File file = new File(getContext().getFilesDir(), "contact_photo_" + c.getLong(0));
            try {
                ContentValues values = new ContentValues();
                // The thumbnail is the written file's bytes unchanged, whereas the real provider
                // scales the photo down to the thumbnail size.
                values.put("data15", Files.readAllBytes(file.toPath()));
                db.update("data", values, "_id = " + c.getLong(0), null);
            } catch (IOException e) {
                // not written yet
            }
        }
        c.close();
    }

    @Override
    public String getType(Uri uri) {
        // Null here for every URI, unlike the real provider, which returns the contact and data
        // MIME types.
        return null;
    }

    /** Replaces a mimetype value by the id of its row in mimetypes. */
    private void putMimetypeId(ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        if (mimetype == null) {
            return;
        }
        values.remove("mimetype");
        ContentValues row = new ContentValues();
        row.put("mimetype", mimetype);
        db.insertWithOnConflict("mimetypes", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.rawQuery("SELECT _id FROM mimetypes WHERE mimetype = ?",
                new String[] {mimetype});
        c.moveToFirst();
        values.put("mimetype_id", c.getLong(0));
        c.close();
    }

    /** Sets each raw contact's display name and sort key from its name row, else its number. */
    private void refreshNames() {
        // Only the structured name or a phone number is used; the real provider also falls back to
        // nickname, organization and email.
        Cursor c = db.rawQuery("SELECT r._id, (SELECT data1 FROM view_data v WHERE"
                + " v.raw_contact_id = r._id AND v.data1 != '' AND v.mimetype IN (?, ?)"
                + " ORDER BY v.mimetype = ? LIMIT 1) FROM raw_contacts r", new String[] {
                        StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE});
        while (c.moveToNext()) {
            String name = c.getString(1);
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            values.put("sort_key", name == null ? null : sortKey(name));
            db.update("raw_contacts", values, "_id = " + c.getLong(0), null);
        }
        c.close();
    }

    private String sortKey(String name) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            String ch = name.substring(i, i + 1);
            if (ch.matches("[\u4E00-\u9FAF]")) {
                if (pinyin == null) {
                    pinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Any-Upper");
                }
                key.append(key.length() > 0 && key.charAt(key.length() - 1) != ' ' ? " " : "")
                        .append(pinyin.transliterate(ch).trim()).append(' ').append(ch).append(' ');
            } else {
                key.append(ch);
            }
        }
        return key.toString().trim();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    private static String and(String a, String b) {
        if (a == null || b == null || b.isEmpty()) {
            return a == null ? b : a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    private static String[] join(String[] a, String[] b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
