/*
 * Looks up a place name for a phone number through an external content provider. getNumberLocator
 * first checks isLocationEnabled and that the provider's authority resolves through the package
 * manager. It then queries the location URI with the number appended as the last path segment and
 * reads the "cityname" column of the first row as UTF-8 bytes. The trimmed text is returned, and a
 * missing provider, an empty result or any exception yields an empty string. One shared instance
 * is handed out by getNumberLocatorFactory.
 */
package com.android.MiEasyMode.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class QueryNumberLocatorFactory {
    public static final String TAG = "QueryNumberLocatorFactory";

    private static QueryNumberLocatorFactory mNumberLocatorFactory = null;

    public static final String AUTHORITY = "talletia.com.cn.providers.numberlocatorprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri QUERY_URI = Uri.withAppendedPath(AUTHORITY_URI, "location");

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static QueryNumberLocatorFactory getNumberLocatorFactory() {
        if (mNumberLocatorFactory == null)
           mNumberLocatorFactory = new QueryNumberLocatorFactory();

        return mNumberLocatorFactory;
    }

    /**
     * check whether the given content provider exists
     */
    public boolean resolveContentProvider(Context context, String providerName) {
        if (TextUtils.isEmpty(providerName))
            return false;

         final PackageManager pm = context.getPackageManager();
         // Flags 0 asks for no extra provider metadata. A null result means no installed package
         // declares this authority.
         ProviderInfo info = pm.resolveContentProvider(providerName, 0);
         if (info != null) {
              Log.e(TAG, "pat." + TAG + "." + "resolveContentProvider  resolveContentProvider:name=" + info.name);
         } else {
              Log.e(TAG, "pat." + TAG + "." + "resolveContentProvider have no provider to process it");
              return false;
         }
         return true;
    }

    /**
     * @param context
     * @return true: enable
     *          false:disabled
     */
    public boolean isLocationEnabled(Context context){
		// Always true, so the gate in getNumberLocator depends only on the provider check.
		return true;
    }

    public String getNumberLocator(Context mContext, String number) {
        final ContentResolver resolver = mContext.getContentResolver();
        String cityName = "";
        // Both conditions must hold. Otherwise the empty string is returned without querying the
        // resolver.
        if (!(isLocationEnabled(mContext) && (resolveContentProvider(mContext, QueryNumberLocatorFactory.AUTHORITY)))) {
             return cityName;
        }

        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.withAppendedPath(QUERY_URI, number), null, null, null, null);
            Log.d(TAG, "pat." + TAG + "." + "getNumberLocator cursor.getCount() =:" + cursor.getCount());
            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) { //move to the first
                    int cityIndex = cursor.getColumnIndex("cityname");
                    // The column is read as a blob and decoded as UTF-8. An exception here is
                    // caught below, and cityName keeps its empty value.
                    String nameStr = new String(cursor.getBlob(cityIndex),"UTF-8");
                    cityName = nameStr.trim();
                    Log.d(TAG, "pat." + TAG + "." + "getNumberLocator cityName=:" + cityName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, so the cursor is released whenever
            // one was returned.
            if (cursor != null)
              cursor.close();
        }

        return cityName;
    }
}
