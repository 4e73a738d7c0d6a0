/*
 * Stand-in for the number-locator app's provider
 * content://talletia.com.cn.providers.numberlocatorprovider/location/<number>, which tells where
 * a phone number is from. Here it holds rows of a number prefix (number) and its place
 * (cityname, a UTF-8 blob), inserted at content://.../location; a query for a number answers one
 * place, the row of the longest stored prefix that begins it.
 */
package talletia.com.cn.providers.numberlocatorprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class NumberLocatorProvider extends ContentProvider {
    public static final String AUTHORITY = "talletia.com.cn.providers.numberlocatorprovider";
    private static final String TABLE = "location";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, number TEXT,"
                + " cityname BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.rawQuery("SELECT cityname FROM " + TABLE
                + " WHERE substr(?, 1, length(number)) = number"
                + " ORDER BY length(number) DESC LIMIT 1",
                new String[] {uri.getLastPathSegment()});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
