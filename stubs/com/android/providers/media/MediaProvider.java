/*
 * Stand-in for the device's media provider, authority media, on an in-memory SQLite table of
 * files (_id, _data = the file's path). It serves the scan_file call (the path of a camera output
 * becomes content://media/external/images/media/<id>), and queries and writes of that table.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE)");
        return true;
    }

    /**
     * Any method name is served as a scan of arg, and the path is only recorded, whether or not
     * such a file exists. The platform's MediaProvider instead picks what to do by the method
     * name.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        ContentValues values = new ContentValues();
        values.put("_data", arg);
        db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query("files", new String[] {"_id"}, "_data = ?",
                new String[] {values.getAsString("_data")}, null, null, null);
        c.moveToFirst();
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        c.close();
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    /**
     * This is always null here, while the platform's MediaProvider answers MIME types for its
     * media URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
