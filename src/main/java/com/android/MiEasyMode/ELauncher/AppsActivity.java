/*
 * Lists launchable apps, plus a fixed set of this app's own activities, in a list fragment fed by
 * a background loader. From that list the user can launch, uninstall, hide or unhide apps, or pick
 * one to return to the caller. The mode lives in static flags: actionChooseApp comes from the
 * starting intent, and editMode and hideMode come from the option menu. The loader, adapter and
 * fragment all read these flags, so onDestroy and eidtDone clear them. Every mode change restarts
 * loader 0, which re-queries the package manager and refilters by desktop and hidden status, and
 * package broadcasts make it reload on their own.
 */
package com.android.MiEasyMode.ELauncher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AppsActivity extends BaseActivity {


    /**
     * These are static so the static nested loader, adapter and fragment can read them, which also
     * means they outlive the activity; hence the resets in onDestroy. hideMode is also read on the
     * loader's background thread.
     */
    private static boolean editMode = false;
    private static boolean hideMode = false;
    private static boolean actionChooseApp = false;

    /**
     * Holds the adapter positions of rows toggled in the current edit session; getView draws each
     * row's highlight from it, and eidtDone clears it.
     */
    private static HashSet<Integer> highlight = new HashSet<Integer>();

    /**
     * Static so that AppListAdapter.isUninstall can reach it; it is null until an AppsActivity has
     * run onCreate.
     */
    private static PackageManager mPM;

    private Button btnDone;

    public Context mContext;
    private AppListFragment list;


    
    @Override
    protected void onBottomMenuItemClick(int itemId) {
        
    }

    @Override
    protected void onOptionMenuItemClick(int itemId) {
        // Done is shown even for an unknown item id. It is the only way out of edit mode, since
        // onKeyDown swallows back and menu while editMode is set.
        btnDone.setVisibility(View.VISIBLE);
        switch (itemId) {
            case 0:
                setTitle(R.string.launcher_hide_app);
                editMode = true;
                break;
            case 1:
                setTitle(R.string.launcher_cancel_hide);
                editMode = true;
                // Item 1 switches to unhiding: after the reload, the list shows only hidden apps.
                hideMode = true;
                break;
            default:
                break;
        }
        // The reload is what applies the new mode, because loadInBackground filters by hideMode
        // and getView reads both flags.
        list.getLoaderManager().restartLoader(0, null, list);
        
    }

    @Override
    protected void onCreateMiOptionsMenu() {
        // Items 0 and 1, in the order onOptionMenuItemClick reads them.
        addOptionMenuItem(R.string.launcher_hide_app);
        addOptionMenuItem(R.string.launcher_cancel_hide);
    }

    @Override
    protected void onPrepareMiOptionsMenu() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPM = getPackageManager();
        mContext = this;

        // Action 1024: the caller wants an app picked for the desktop
        int actionID = this.getIntent().getIntExtra("action", -1);
        if (actionID == LauncherApplication.GETAPP) {
            // Only onDestroy clears this flag, so it stays set for the life of this activity.
            actionChooseApp = true;
        }

        setContentLayout(R.layout.launcher_apps_activity);

        btnDone = (Button) findViewById(R.id.done);
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eidtDone();
            }
        });
        setTitle(R.string.launcher_all_apps_show);

        FragmentManager fm = getFragmentManager();

        // A recreated activity takes the list it already holds; a fragment is added only when the
        // container is empty, so no second list is stacked.
        list = (AppListFragment) fm.findFragmentById(R.id.app_container);
        if (list == null) {
            list = new AppListFragment();
            fm.beginTransaction().add(R.id.app_container, list).commit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is ignored in edit or choose mode, so the option menu cannot switch modes
        // partway through.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (editMode || actionChooseApp) {
                    return true;
                }
                break;

                case KeyEvent.KEYCODE_BACK:
                    if (editMode) {
                        return true;
                    } else if (actionChooseApp) {

                        // Back while choosing ends with result -999, which is distinct from the
                        // LauncherApplication.APPRESULTCODE sent with a picked app.
                        setResult(-999);
                        finish();
                        return true;
                    }

                    break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Without these resets the next AppsActivity would open in the previous edit, hide or
        // choose mode, because the flags are static.
        editMode = false;
        hideMode = false;
        actionChooseApp = false;
        super.onDestroy();
    }

    /**
     * Wraps one resolved activity. Its label and icon are loaded from the loader's PackageManager
     * on every call rather than cached.
     */
    public static class AppEntry {
        private final AppListLoader mLoader;
        private final ResolveInfo mInfo;

        public AppEntry(AppListLoader loader, ResolveInfo info) {
            mLoader = loader;
            mInfo = info;
        }

        public ApplicationInfo getApplicationInfo() {
            return mInfo.activityInfo.applicationInfo;
        }

        public String getLabel() {
            return mInfo.loadLabel(mLoader.mPm).toString();
        }

        public Drawable getIcon() {
        	
            return mInfo.loadIcon(mLoader.mPm);
        }

        /**
         * Returns a new explicit ACTION_MAIN intent on each call. getView stores one as the row
         * tag and reads its package name for the uninstall icon.
         */
        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(mInfo.activityInfo.packageName,
                    mInfo.activityInfo.name);
            return intent;
        }

        /**
         * Uses the application's label, while getLabel uses the resolved activity's label, and the
         * two can differ; the comparator and the rows both use getLabel.
         */
        @Override
        public String toString() {
            return mInfo.activityInfo.applicationInfo.loadLabel(mLoader.mPm)
                    .toString();
        }
    }

    /**
     * Builds the filtered, sorted AppEntry list off the main thread and keeps it in mApps between
     * starts.
     */
    public static class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {
        final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        final PackageManager mPm;

        List<AppEntry> mApps;
        PackageIntentReceiver mPackageObserver;

        public AppListLoader(Context context) {
            super(context);
            mPm = getContext().getPackageManager();
        }

        @Override
        public List<AppEntry> loadInBackground() {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns every activity that resolves for MAIN with the LAUNCHER category; a null
            // result is treated as an empty list.
            List<ResolveInfo> apps = mPm.queryIntentActivities(mainIntent, 0);
            if (apps == null) {
                apps = new ArrayList<ResolveInfo>();
            }
            
            // Activities of this app that are listed even without a launcher entry
            ComponentName[] components = {
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.ESMS.ui.ConversationList"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.EContacts.Contact"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.ENotify.NotifyList"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.EClearMemory.ClearMemoryActivity"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.EHealthyCenter.EHealthyCenterActivity"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.EHealthyCenter.PalmDoctorActivity"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.ESpecialApp.ESpecialAppActivity"),
            new ComponentName("com.android.MiEasyMode", "com.android.MiEasyMode.ELoveCenter.ELoveCenterActivity")
            };
            
            for (ComponentName name : components) {
            	
			    Intent intent= new Intent();
			    intent.setComponent(name);  
			    // Each component is resolved explicitly. One that resolves to nothing is skipped,
			    // and only the first match is added.
			    List<ResolveInfo> appsn = getContext().getPackageManager().queryIntentActivities(intent, 0);
		    	if(appsn.size()>0){
			    	apps.add(appsn.get(0));
			    	
			    }
			}
            
            List<AppEntry> entries = new ArrayList<AppEntry>();
        
            // Apps on the desktop are never listed. Outside hideMode the list holds the apps that
            // are not hidden, and in hideMode only the hidden ones, which is what lets apps be
            // unhidden from this list.
            if (!hideMode) {
                for (int i = 0; i < apps.size(); i++) {
                    if (!HomeActivity.existOndeskTop(apps.get(i).activityInfo.name) && !LauncherApplication.isHideApp(apps.get(i).activityInfo.name)) {
                        entries.add(new AppEntry(this, apps.get(i)));
                    }
                }
            } else {
                for (int i = 0; i < apps.size(); i++) {
                    if (!HomeActivity.existOndeskTop(apps.get(i).activityInfo.name) && LauncherApplication.isHideApp(apps.get(i).activityInfo.name)) {
                        entries.add(new AppEntry(this, apps.get(i)));
                    }
                }
            }
            // The Collator compares labels by the default locale's rules rather than by raw char
            // order.
            Collections.sort(entries, ALPHA_COMPARATOR);

            return entries;
        }

        @Override
        public void deliverResult(List<AppEntry> apps) {
            if (isReset()) {

                if (apps != null) {
                    onReleaseResources(apps);
                }
            }
            List<AppEntry> oldApps = apps;
            mApps = apps;

            // A stopped loader keeps the list in mApps without delivering it; onStartLoading
            // delivers it at the next start.
            if (isStarted()) {

                super.deliverResult(apps);
            }

            if (oldApps != null) {
                onReleaseResources(oldApps);
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached list is shown at once, and then reloaded only if the check below asks for
            // it.
            if (mApps != null) {

                deliverResult(mApps);
            }

            // The receiver is created only once. Its constructor registers it for package
            // broadcasts, and onReset unregisters it.
            if (mPackageObserver == null) {
                mPackageObserver = new PackageIntentReceiver(this);
            }

            boolean configChange = mLastConfig.applyNewConfig(getContext()
                    .getResources());

            // Reloads when a package broadcast flagged a change, when nothing is cached, or when
            // InterestingConfigChanges reports a relevant configuration change.
            if (takeContentChanged() || mApps == null || configChange) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {

            // cancelLoad stops a background load that is running, and its result then goes to
            // onCanceled.
            cancelLoad();
        }

        @Override
        public void onCanceled(List<AppEntry> apps) {
            super.onCanceled(apps);
            onReleaseResources(apps);
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mApps != null) {
                onReleaseResources(mApps);
                mApps = null;
            }

            if (mPackageObserver != null) {
                // One unregister call removes both filters registered in PackageIntentReceiver's
                // constructor.
                getContext().unregisterReceiver(mPackageObserver);
                mPackageObserver = null;
            }
        }

        protected void onReleaseResources(List<AppEntry> apps) {

        }
    }

    public static class AppListAdapter extends ArrayAdapter<AppEntry> {
        private final LayoutInflater mInflater;
        public Context mcontext;

        public AppListAdapter(Context context) {
            super(context, R.layout.launcher_app_button_with_padding);
            mcontext = context;

            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The adapter is cleared before adding, so passing null just empties it, as onLoaderReset
         * does.
         */
        public void setData(List<AppEntry> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            // Rows are recycled, which is why each visible state below is set both ways rather
            // than only when true.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.launcher_app_button_with_padding, parent,
                        false);
            } else {
                view = convertView;
            }
            AppEntry item = getItem(position);
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item
                    .getIcon());
            ((TextView) view.findViewById(R.id.text)).setText(item.getLabel());

            // onListItemClick reads this tag to launch or return the app.
            view.setTag(item.getIntent());

            if (highlight.contains(position)) {
                view.findViewById(R.id.bg).setVisibility(View.VISIBLE);
            } else {
                // a recycled row may still show the previous item's highlight
                view.findViewById(R.id.bg).setVisibility(View.GONE);
            }

            View deleteIcon = view.findViewById(R.id.uninstall_btn);
            // The delete icon ends up visible only in plain browsing: choose mode and both edit
            // modes hide it.
            deleteIcon.setVisibility(View.VISIBLE);

            if (actionChooseApp) {
                deleteIcon.setVisibility(View.GONE);
            } else {  
                if (editMode && !hideMode) {
                    deleteIcon.setVisibility(View.GONE);
                } else if (editMode && hideMode) {
                    deleteIcon.setVisibility(View.GONE);
                }
            }
            
            // isUninstall is true for system apps, so their delete icon is disabled; an unknown
            // package leaves it enabled.
            if(this.isUninstall(item.getIntent().getComponent().getPackageName())){
            	deleteIcon.setEnabled(false);
            }else{
            	deleteIcon.setEnabled(true);
            }
            deleteIcon.setOnClickListener(clickListener);
            // The click listener reads the package name back from this tag.
            deleteIcon.setTag(item.getIntent().getComponent().getPackageName());

            return view;
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // mcontext must be an AppsActivity for the cast below; AppListFragment builds the
                // adapter with its host activity.
                String pn = (String)view.getTag();
                AppLog.e("uninstall", "uninstallAPK(pn)=" + pn);
                ((AppsActivity) mcontext).uninstallAPK(pn);

            }
        };

        // System apps cannot be uninstalled
        public boolean isUninstall(String packageName) {
         	// True means the app has FLAG_SYSTEM set; a package that cannot be found gives false.
         	boolean isHideDele = false;
          	 PackageManager packageManager = AppsActivity.mPM;
            	ApplicationInfo appInfo;
            try {
           	 	appInfo = packageManager.getApplicationInfo(packageName, 0);
				AppLog.e("uninstall", "appInfo.flags=" + appInfo.flags);
			
           	 	if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
           	 		isHideDele  = true;
           	 	}
			} catch (PackageManager.NameNotFoundException e) {

			}

							return isHideDele;
             }
    }

    public static class AppListFragment extends ListFragment implements
            LoaderManager.LoaderCallbacks<List<AppEntry>> {

        AppListAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The list stays hidden behind the fragment's progress view until the first load.
            // Loader id 0 is the same id that restartLoader uses elsewhere.
            mAdapter = new AppListAdapter(this.getActivity());
            setListAdapter(mAdapter);
            setListShown(false);

            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {

            Intent intent = (Intent)v.getTag();

            // In choose mode the tap returns the app's intent with APPRESULTCODE and records its
            // class name through HomeActivity.addDesktopAppClassName before finishing.
            if (actionChooseApp) {

                Activity thisActivity = (Activity)v.getContext();
                thisActivity.setResult(LauncherApplication.APPRESULTCODE, intent);
                HomeActivity.addDesktopAppClassName(intent.getComponent().getClassName());
                thisActivity.finish();
            } else {

                View viewBg = v.findViewById(R.id.bg);
                String appName = intent.getComponent().getClassName();
                String pkgName = intent.getComponent().getPackageName();

                // In edit mode each tap writes to LauncherApplication's hidden list at once; Done
                // only reloads. When hiding, a highlighted row is marked hidden and a second tap
                // unhides it. When unhiding, the highlight marks the app as shown again and a
                // second tap hides it anew. The row's bg visibility serves as the toggle state.
                if (editMode && !hideMode) {
                    if (viewBg.getVisibility() == View.GONE) {
                        LauncherApplication.addHideApp(pkgName, appName);
                        highlight.add(position);
                        viewBg.setVisibility(View.VISIBLE);
                    } else {
                        LauncherApplication.deleteHideApp(pkgName, appName);
                        // position is boxed to an Integer, so this call is Set.remove(Object) and
                        // drops that position rather than removing by index.
                        highlight.remove(position);
                        viewBg.setVisibility(View.GONE);
                    }
                } else if (editMode && hideMode) {
                    if (viewBg.getVisibility() == View.GONE) {
                        LauncherApplication.deleteHideApp(pkgName, appName);
                        highlight.add(position);
                        viewBg.setVisibility(View.VISIBLE);
                    } else {
                        LauncherApplication.addHideApp(pkgName, appName);
                        highlight.remove(position);
                        viewBg.setVisibility(View.GONE);
                    }
                } else {
                    // setFlags replaces any flags the intent had. A missing activity, such as one
                    // uninstalled since the list loaded, is only logged.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                        AppLog.i("AppsActivity", "AppsActivity-startActivity-e=" + e);
                    }
                }
            }
        }

        @Override
        public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {

            // id and args are ignored, and each call returns a new AppListLoader on the host
            // activity.
            return new AppListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {

            mAdapter.setData(data);

            // The reveal is animated only when the fragment is resumed; otherwise the list is
            // shown without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<AppEntry>> loader) {

            // Empties the adapter so it keeps no references into the reset loader's data.
            mAdapter.setData(null);
        }
    }

    public static class PackageIntentReceiver extends BroadcastReceiver {
        final AppListLoader mLoader;

        public PackageIntentReceiver(AppListLoader loader) {
            mLoader = loader;
            // Package broadcasts carry a package: data URI, so this filter needs the package
            // scheme in order to match them.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            mLoader.getContext().registerReceiver(this, filter);

            // External-storage broadcasts carry no data URI, so they need a second filter that has
            // no scheme.
            IntentFilter sdFilter = new IntentFilter();
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            mLoader.getContext().registerReceiver(this, sdFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // onContentChanged reloads at once if the loader is started; otherwise it flags the
            // change for takeContentChanged at the next start.
            mLoader.onContentChanged();
        }
    }

    /**
     * Sorts by getLabel, using one Collator made for the default locale when this comparator is
     * created.
     */
    public static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            return sCollator.compare(object1.getLabel(), object2.getLabel());
        }
    };

    private void eidtDone() {
        // The modes are reset first: the reload reads them on its own thread.
        editMode = false;
        hideMode = false;
        list.getLoaderManager().restartLoader(0, null, list);
        btnDone.setVisibility(View.GONE);
        // The positions refer to the list being replaced, so the set is emptied.
        highlight.clear();
        setTitle(R.string.launcher_all_apps_show);
    }

    public void uninstallAPK(String packageName) {
        Uri uri = Uri.parse("package:" + packageName);
        // ACTION_DELETE with a package: URI opens the system uninstall screen. If the app is
        // removed, PackageIntentReceiver triggers a reload.
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        this.startActivity(intent);
    }

    /**
     * Remembers the last configuration and density so the loader can tell which changes call for a
     * reload.
     */
    public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;

        boolean applyNewConfig(Resources res) {
            // updateFrom copies the new configuration in and returns a bitmask of the fields that
            // changed.
            int configChanges = mLastConfiguration.updateFrom(res
                    .getConfiguration());
            // mLastDensity starts at 0, so the first call reports a change and the first start
            // always loads.
            boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
            // Only density, locale, UI mode or screen layout count here; a change in keyboard
            // availability alone, for example, returns false and keeps the cached list.
            if (densityChanged
                    || (configChanges & (ActivityInfo.CONFIG_LOCALE
                            | ActivityInfo.CONFIG_UI_MODE
                            | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }
}
