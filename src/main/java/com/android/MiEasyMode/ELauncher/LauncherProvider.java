/*
 * Content provider over a single SQLite table of launcher app records, holding name, package, use
 * count, last use time and status. A UriMatcher accepts appitems for the whole table and
 * appitem/<id> for one row, and each operation branches on that match. Id URIs turn path segment 1
 * into an _id condition joined to any caller selection. Writes notify observers of the URI, and
 * query cursors register for that URI, so readers see later changes.
 */
package com.android.MiEasyMode.ELauncher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Provides records of the applications for the Launcher: name, package,
 * use count, last use time and status (e.g. hidden).
 * <P>
 * Using query method to obtain, you need to correctly set the query parameters.
 * 
 */
public class LauncherProvider extends ContentProvider {
    private static final String DATABASE_NAME = "LuanhcerApplication.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DB_TABLE = "Table_Launcher";
 
    private static final UriMatcher sUriMatcher;
    private static final int ITEMS = 1;
    private static final int ITEM_ID = 2;

    private static HashMap<String, String> AppPackageAndNames;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // appitem/# matches only a numeric segment, so path segment 1 is always the digits of the
        // row id.
        sUriMatcher.addURI("com.android.MiEasyMode.providers.LancherProvider", "appitems", ITEMS);
        sUriMatcher.addURI("com.android.MiEasyMode.providers.LancherProvider", "appitem/#", ITEM_ID);
        // Projection map that limits query columns to these six names, each mapped to itself.
        AppPackageAndNames = new HashMap<String, String>();
        AppPackageAndNames.put("_id", "_id");
        AppPackageAndNames.put("app_name", "app_name");
        AppPackageAndNames.put("app_package", "app_package");
        AppPackageAndNames.put("app_last_use_time", "app_last_use_time");
        AppPackageAndNames.put("app_use_count", "app_use_count");
        AppPackageAndNames.put("app_status", "app_status");
    }

    /**
     * Use count is stored as TEXT, and status is compared as a string, as in onCreate of the
     * application.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + DB_TABLE + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "app_name TEXT,"
            + "app_package TEXT,"
            + "app_use_count TEXT,"
            + "app_last_use_time DATETIME,"
            + "app_status TEXT)";

    private DatabaseHelper mOpenHelper;

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case ITEMS:
                count = db.delete(DB_TABLE, where, whereArgs);
                break;

            case ITEM_ID:
                String id = uri.getPathSegments().get(1);
                // The id condition is combined with any caller clause; for example appitem/7 with
                // "app_status=?" deletes where "_id=7 AND (app_status=?)".
                count = db.delete(DB_TABLE, "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the given URI are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(DB_TABLE, null, initialValues);
        // SQLiteDatabase.insert returns -1 on failure, which leads to the SQLException below.
        if (rowId > 0) {
            Uri noteUri = ContentUris.withAppendedId(AppItem.APP_CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            return noteUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case ITEMS:
                qb.setTables(DB_TABLE);
                qb.setProjectionMap(AppPackageAndNames);
                break;

            case ITEM_ID:
                qb.setTables(DB_TABLE);
                qb.setProjectionMap(AppPackageAndNames);
                // Restricts the query to the row id from the URI, ANDed by the builder with the
                // caller's selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets cursor observers learn about later changes signalled by notifyChange on this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case ITEMS:
                count = db.update(DB_TABLE, values, selection, selectionArgs);
                break;

            case ITEM_ID:
                String noteId = uri.getPathSegments().get(1);
                count = db.update(DB_TABLE, values, "_id=" + noteId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and recreates it empty, so every stored app record is
            // lost.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }
}
