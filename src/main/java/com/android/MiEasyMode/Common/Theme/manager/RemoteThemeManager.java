/*
 * Loads resources, layouts and theme attributes by name from another installed package, through a
 * package context built for it. One shared instance is kept, and getInstance rebuilds it whenever
 * a different package name is requested. The static package name it stores is the one every name
 * lookup uses. Callers resolve an id by name and type with getResourceId and then read the value
 * through the remote Resources, which setTheme refreshes after switching theme.
 */
package com.android.MiEasyMode.Common.Theme.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RemoteThemeManager {
    private static RemoteThemeManager sInstance = null;
    /** theme package name */
    private static String remotePackageName = null;
    private Context mRemoteContext;
    private Resources remoteResources;

    public RemoteThemeManager(Context context, String packageName) throws PackageManager.NameNotFoundException{
        remotePackageName = packageName;
        mRemoteContext = context.createPackageContext(remotePackageName, 0);
        remoteResources = mRemoteContext.getResources();
        Log.i("ThemeManager", "mRemotePackageName=" + remotePackageName
                + ", mRemoteContext=" + mRemoteContext + ",mRemoteRes="
                + remoteResources);
    }

    /**
     * Returns the cached instance only when it exists and was made for the same package name;
     * otherwise it builds a new one, which throws NameNotFoundException if that package is not
     * installed.
     */
    public static RemoteThemeManager getInstance(Context context, String packageName) throws PackageManager.NameNotFoundException {
        if (sInstance == null || !packageName.equals(remotePackageName)) {
            remotePackageName = null;
            sInstance = null;
            sInstance = new RemoteThemeManager(context, packageName);
        }
        return sInstance;
    }

    public int getAttrValue(int styleId, String attrName) {
        int id = getResourceId(attrName, "attr");
        int[] attrs = new int[] { id };
        TypedArray a = mRemoteContext.obtainStyledAttributes(styleId, attrs);
        int defStyle = a.getResourceId(0, 0);
        TypedValue typedValue = new TypedValue();
        // The result comes from the remote context's current theme with references not followed,
        // so a reference attribute yields the id it points to in data.
        mRemoteContext.getTheme().resolveAttribute(id, typedValue, false);
        return typedValue.data;
    }

    public int getResourceId(String name, String defType) {
        // Returns 0 when no resource of that name and type exists; the getters below pass that 0
        // on to Resources, which throws, so callers must expect exceptions for unknown names.
        return remoteResources.getIdentifier(name, defType, remotePackageName);
    }

    public View findViewByIdName(View view, String idName) {
        int id = getResourceId(idName, "id");
        // An id of 0 means the name is unknown, so null is returned without searching the view.
        if (id > 0)
            return view.findViewById(id);
        return null;
    }

    public View inflateView(String layoutName, ViewGroup group) {
        Log.i("ThemeManager", "Enter inflateView 000");
        int layoutId = getResourceId(layoutName, "layout");
        LayoutInflater inflater = (LayoutInflater) mRemoteContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, group);
    }

    public void setTheme(Context context, int theme) {
        // Resources are fetched again after the theme change, and the caller's context gets the
        // same theme id so both resolve matching styles.
        mRemoteContext.setTheme(theme);
        remoteResources = null ;
        remoteResources = mRemoteContext.getResources();
        context.setTheme(theme);
        Log.i("ThemeManager", "FUN[setTheme]   mRemotePackageName=" + remotePackageName
                + ", mRemoteContext=" + mRemoteContext + ",mRemoteRes="
                + remoteResources);
    }

    public int getStyleId(String styleName) {
        return getResourceId(styleName, "style");
    }

    public float getDimension(String dimenName) {
        int id = getResourceId(dimenName, "dimen");
        return remoteResources.getDimension(id);
    }

    public int getColor(String colorName) {
        int id = getResourceId(colorName, "color");
        return remoteResources.getColor(id);
    }

    public Drawable getDrawable(String drawableName) {
        int id = getResourceId(drawableName, "drawable");
        return remoteResources.getDrawable(id);
    }

    public String getString(String strName) {
        int id = getResourceId(strName, "string");
        return remoteResources.getString(id);
    }
}
