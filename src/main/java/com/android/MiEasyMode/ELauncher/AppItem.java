/*
 * Constants for a launcher content provider: its authority, the column names of its app table,
 * three status codes, and two content URIs built from the authority.
 */
package com.android.MiEasyMode.ELauncher;

import android.net.Uri;

public class AppItem {
	public static final String AUTHORITY = "com.android.MiEasyMode.providers.LancherProvider";

    public static final String APP_ID = "_id";
    public static final String APP_NAME = "app_name";
    public static final String APP_Package = "app_package";
    public static final String APP_STATUS = "app_status";
    public static final String APP_USE_COUNT = "app_use_count";
    public static final String APP_LastUseTime = "app_last_use_time";

    public static final int APP_STATUS_NORMAL= 1; 	 
    public static final int APP_STATUS_HIDE  = 2;  	
    public static final int APP_STATUS_DESKTOP  = 3; 

    /**
     * Both URIs share AUTHORITY and differ only in their last path segment, appitem versus
     * appitems.
     */
    public static final Uri APP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/appitem");
    public static final Uri APPS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/appitems");
}
