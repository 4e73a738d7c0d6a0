/*
 * Stand-in for the phone's call-log provider content://call_log/calls (CallLog.Calls), which the
 * phone fills as calls come and go. Here the rows live in an in-memory SQLite table with the
 * columns the code reads and writes (_id, number, date, duration, type, new, is_read, name), and
 * each change is announced to the observers of the URI.
 */
package com.android.providers.calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
    private static final String TABLE = "calls";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, number TEXT,"
                + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER,"
                + " new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The URI is ignored: calls/# returns every row the selection matches, where the real
        // provider limits it to that _id.
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
        changed(uri);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(TABLE, values, selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Null here, unlike the real provider's calls MIME types.
        return null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
