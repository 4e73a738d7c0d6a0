package com.android.MiEasyMode.ELauncher2;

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
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Lists launchable apps that are not already on the desktop. The mode flags are static so the
 * nested static loader, adapter and fragment can read them; onDestroy resets the flags, but only
 * eidtDone clears highlight.
 */
public class AppsActivity extends BaseActivity {

    public Context mContext;
    private static PackageManager mPM;
    private static boolean actionChooseApp = false;
    private static boolean editMode = false;
    private static boolean hideMode = false;
    private static HashSet<Integer> highlight = new HashSet<Integer>();
    private Button btnDone;
    private AppListFragment list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPM = getPackageManager();

        mContext = this;

        Intent intent = getIntent();
        // Action 1024 turns the list into a picker: tapping an app returns it with result code
        // 1024 instead of launching it.
        int action = intent.getIntExtra("action", -1);
        if (action == LauncherApplication.GETAPP) {
            actionChooseApp = true;
        }

        setContentLayout(R.layout.launcher_apps_activity);

        // "Done" button ends the edit mode
        btnDone = (Button) findViewById(R.id.done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                eidtDone();
            }
        });

        setTitle(R.string.launcher_all_apps_show);
        FragmentManager fm = getFragmentManager();
        // When the activity is recreated, the fragment manager already holds the fragment, so it
        // is taken and no second one is added.
        list = (AppListFragment) fm.findFragmentById(R.id.app_container);
        if (list == null) {
            list = new AppListFragment();
            fm.beginTransaction().add(R.id.app_container, list).commit();
        }

    }

    /**
     * Leaves edit mode and reloads the list so hidden or restored apps drop out or reappear;
     * highlight is cleared because it stores positions in the old list.
     */
    private void eidtDone() {
        // The modes are reset first: the reload reads them on its own thread.
        editMode = false;
        hideMode = false;
        list.getLoaderManager().restartLoader(0, null, list);
        btnDone.setVisibility(View.GONE);
        highlight.clear();

        // restore title
        setTitle(R.string.launcher_all_apps_show);

    }

    @Override
    public void onDestroy() {
        // The flags are static and outlive this instance, so a later instance would otherwise
        // start in edit or choose mode.
        editMode = false;
        hideMode = false;
        actionChooseApp = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU is swallowed in edit and choose mode. BACK in choose mode finishes with result
        // -999; in edit mode it is swallowed, so only Done leaves edit mode.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            if (editMode || actionChooseApp)
                return true;
            else
                return super.onKeyDown(keyCode, event);
        case KeyEvent.KEYCODE_BACK:
            if (!editMode) {
                if (actionChooseApp) {
                    setResult(-999);
                    finish();
                    return true;
                }
            } else
                return true;
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onBottomMenuItemClick(int item) {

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
    protected void onOptionMenuItemClick(int item) {
        // Both items enter edit mode and show Done. Item 0 marks listed apps to hide; item 1 sets
        // hideMode, which lists only hidden apps so they can be shown again.
        btnDone.setVisibility(View.VISIBLE);

        switch (item) {
        case 0:

            // set title
            setTitle(R.string.launcher_hide_app);

            editMode = true;
            break;
        case 1:

            // set title
            setTitle(R.string.launcher_cancel_hide);

            editMode = true;
            hideMode = true;
            break;
        }

        // Refresh data load
        list.getLoaderManager().restartLoader(0, null, list);
    }

    /**
     * Helper for determining if the configuration has changed in an interesting
     * way so we need to rebuild the app list.
     */
    public static class InterestingConfigChanges {
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;

        /**
         * updateFrom refreshes the stored configuration on every call. The result is true only for
         * a density, locale, UI mode or screen layout change. The first call always returns true,
         * because mLastDensity starts at 0.
         */
        boolean applyNewConfig(Resources res) {
            int configChanges = mLastConfiguration.updateFrom(res
                    .getConfiguration());
            boolean densityChanged = (mLastDensity != res.getDisplayMetrics().densityDpi);
            if (densityChanged
                    || (configChanges & (ActivityInfo.CONFIG_LOCALE
                            | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
                mLastDensity = res.getDisplayMetrics().densityDpi;
                return true;
            }
            return false;
        }
    }

    /**
     * Helper class to look for interesting changes to the installed apps so
     * that the loader can be updated.
     */
    public static class PackageIntentReceiver extends BroadcastReceiver {
        final AppListLoader mLoader;

        /**
         * Registers on the loader's context as soon as it is built; onReset unregisters it.
         * Package events match only with the "package" data scheme. The external-storage
         * broadcasts carry no data, so they need a second filter without a scheme.
         */
        public PackageIntentReceiver(AppListLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            mLoader.getContext().registerReceiver(this, filter);
            // Register for events related to sdcard installation.
            IntentFilter sdFilter = new IntentFilter();
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            mLoader.getContext().registerReceiver(this, sdFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Flags the content as changed: a started loader reloads at once, and a stopped one
            // reloads on its next start.
            mLoader.onContentChanged();
        }
    }

    /**
     * A custom Loader that loads all of the installed applications.
     */
    public static class AppListLoader extends
            AsyncTaskLoader<List<AppEntry>> {
        final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        final PackageManager mPm;

        List<AppEntry> mApps;
        PackageIntentReceiver mPackageObserver;

        public AppListLoader(Context context) {
            super(context);

            // Retrieve the package manager for later use; note we don't
            // use 'context' directly but instead the save global application
            // context returned by getContext().
            mPm = getContext().getPackageManager();
        }

        /**
         * This is where the bulk of our work is done. This function is called
         * in a background thread and should generate a new set of data to be
         * published by the loader.
         */
        @Override
        public List<AppEntry> loadInBackground() {

            // Retrieve all known applications.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> apps = mPm.queryIntentActivities(mainIntent, 0);
            if (apps == null) {
                apps = new ArrayList<ResolveInfo>();
            }

            // The app's own activities are resolved by explicit component and appended to the
            // launcher query; any that do not resolve are skipped.
            ComponentName[] componentNames = {
                    new ComponentName(
                            "com.android.MiEasyMode",
                            "com.android.MiEasyMode.ESMS.ui.ConversationList"),
                    new ComponentName("com.android.MiEasyMode",
                            "com.android.MiEasyMode.EContacts.Contact"),
                    new ComponentName("com.android.MiEasyMode",
                            "com.android.MiEasyMode.ENotify.NotifyList"),
                    new ComponentName(
                            "com.android.MiEasyMode",
                            "com.android.MiEasyMode.EClearMemory.ClearMemoryActivity"),
                    new ComponentName(
                            "com.android.MiEasyMode",
                            "com.android.MiEasyMode.EHealthyCenter.EHealthyCenterActivity"),
                    new ComponentName(
                            "com.android.MiEasyMode",
                            "com.android.MiEasyMode.EHealthyCenter.PalmDoctorActivity"),
                    new ComponentName(
                            "com.android.MiEasyMode",
                            "com.android.MiEasyMode.ESpecialApp.ESpecialAppActivity"),
                    new ComponentName(
                            "com.android.MiEasyMode",
                            "com.android.MiEasyMode.ELoveCenter.ELoveCenterActivity") };
            for (int i = 0; i < componentNames.length; i++) {
                Intent intent = new Intent();
                intent.setComponent(componentNames[i]);

                List<ResolveInfo> list = getContext().getPackageManager()
                        .queryIntentActivities(intent, 0);
                if (list.size() > 0)
                    apps.add(list.get(0));
            }

            // Create corresponding array of entries and load their labels.
            List<AppEntry> entries = new ArrayList<AppEntry>();
            // Normal mode lists apps that are neither on the desktop nor hidden; hide mode lists
            // only hidden apps not on the desktop. Both checks match on the activity class name
            // alone.
            if (!hideMode) {
                for (int i = 0; i < apps.size(); i++) {
                    if ((!HomeActivity2.existOndeskTop(apps.get(i).activityInfo.name))
                            && (!LauncherApplication.isHideApp(apps.get(i).activityInfo.name))) {
                        entries.add(new AppEntry(this, apps.get(i)));
                    }
                }
            } else {
                for (int i = 0; i < apps.size(); i++) {

                    if ((!HomeActivity2.existOndeskTop(apps.get(i).activityInfo.name))
                            && (LauncherApplication.isHideApp(apps.get(i).activityInfo.name))) {
                        entries.add(new AppEntry(this, apps.get(i)));
                    }
                }
            }

            // Sorted by label with a locale-aware Collator, so the order follows language rules
            // rather than raw character codes.
            Collections.sort(entries, ALPHA_COMPARATOR);
            return entries;
        }

        /**
         * Called when there is new data to deliver to the client. The super
         * class will take care of delivering it; the implementation here just
         * adds a little more logic.
         */
        @Override
        public void deliverResult(List<AppEntry> apps) {
            if (isReset()) {
                // An async query came in while the loader is stopped. We
                // don't need the result.
                if (apps != null) {
                    onReleaseResources(apps);
                }
            }
            List<AppEntry> oldApps = apps;
            mApps = apps;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(apps);
            }

            // At this point we can release the resources associated with
            // 'oldApps' if needed.
            if (oldApps != null) {
                onReleaseResources(oldApps);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mApps != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mApps);
            }

            // Start watching for changes in the app data.
            if (mPackageObserver == null) {
                mPackageObserver = new PackageIntentReceiver(this);
            }

            // Has something interesting in the configuration changed since
            // we last built the app list?
            boolean configChange = mLastConfig.applyNewConfig(getContext()
                    .getResources());

            // Reloads when a package broadcast arrived, nothing is cached yet, or a relevant
            // configuration change happened.
            if (takeContentChanged() || mApps == null || configChange) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(List<AppEntry> apps) {
            super.onCanceled(apps);

            // At this point we can release the resources associated with 'apps'
            // if needed.
            onReleaseResources(apps);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'apps'
            // if needed.
            if (mApps != null) {
                onReleaseResources(mApps);
                mApps = null;
            }

            // Stop monitoring for changes.
            if (mPackageObserver != null) {
                getContext().unregisterReceiver(mPackageObserver);
                mPackageObserver = null;
            }
        }

        /**
         * Helper function to take care of releasing resources associated with
         * an actively loaded data set.
         */
        protected void onReleaseResources(List<AppEntry> apps) {
            // For a simple List<> there is nothing to do. For something
            // like a Cursor, we would close it here.
        }
    }
    /**
     * Opens the system uninstall screen; the user confirms there, and the removal comes back
     * through PackageIntentReceiver as a content change.
     */
    public void uninstallAPK(String packageName) {

        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }
    public static class AppListAdapter extends ArrayAdapter<AppEntry> {
        private final LayoutInflater mInflater;

        public AppListAdapter(Context context) {
            super(context, R.layout.launcher_app_button_with_padding);
            mcontext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Context mcontext;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = null;

            // Rows are recycled, so every piece of view state below is set again on each call.
            if (convertView == null) {
                item = mInflater.inflate(R.layout.launcher_app_button_with_padding,
                        parent, false);
            } else {
                item = convertView;
            }
            AppEntry entry = getItem(position);

            ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(entry
                    .getIcon());
            ((TextView) item.findViewById(R.id.text)).setText(entry.getLabel());
            // The row tag carries the launch intent that onListItemClick reads back.
            item.setTag(entry.getIntent());

            View view = item.findViewById(R.id.bg);
            // highlight holds list positions, not apps, so it matches only the list as it was
            // loaded.
            if (highlight.contains(position)) {
                view.setVisibility(View.VISIBLE);
            } else {
                // a recycled row may still show the previous item's highlight
                view.setVisibility(View.GONE);
            }

            // The uninstall button stays visible only when browsing; choose mode and both edit
            // modes hide it.
            View uninstall = item.findViewById(R.id.uninstall_btn);
            uninstall.setVisibility(View.VISIBLE);

            if (actionChooseApp) {
                uninstall.setVisibility(View.GONE);
            } else if (!editMode) {

            } else {
                if (!hideMode) {
                    uninstall.setVisibility(View.GONE);
                } else {
                    uninstall.setVisibility(View.GONE);
                }
            }

            String pn = entry.getIntent().getComponent().getPackageName();
            // Packages flagged FLAG_SYSTEM get a disabled uninstall button.
            if (isUninstall(pn)) {
                uninstall.setEnabled(false);
            } else {
                uninstall.setEnabled(true);
            }
            uninstall.setOnClickListener(clickListener);
            uninstall.setTag(entry.getIntent().getComponent().getPackageName());

            return item;
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the package name set in getView.
                String pn = (String) v.getTag();
                AppLog.e("uninstall", "uninstallAPK(pn)=" + pn);
                ((AppsActivity) mcontext).uninstallAPK(pn);

            }
        };

        /**
         * True only for packages flagged FLAG_SYSTEM; a package that cannot be found returns
         * false.
         */
        public boolean isUninstall(String pn) {
            boolean isSystem = false;
            try {
                // mPM is the static package manager set in AppsActivity.onCreate.
                ApplicationInfo appInfo = mPM.getApplicationInfo(pn, 0);
                AppLog.e("uninstall", "appInfo.flags=" + appInfo.flags);
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    isSystem = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            return isSystem;
        }

        /**
         * Null leaves the adapter empty; onLoaderReset passes null.
         */
        public void setData(List<AppEntry> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }
    }

    /**
     * One resolved launcher activity. The icon and label are loaded from the package manager on
     * every call and are not cached.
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

        public Drawable getIcon() {
            return mInfo.loadIcon(mLoader.mPm);
        }

        /**
         * An explicit class name, so launching does not depend on the activity's intent filters.
         */
        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(mInfo.activityInfo.packageName,
                    mInfo.activityInfo.name);
            return intent;
        }

        public String getLabel() {
            return mInfo.loadLabel(mLoader.mPm).toString();
        }

        /**
         * Uses the application label, which can differ from the activity label that getLabel
         * returns and that the list sorts on.
         */
        @Override
        public String toString() {
            return mInfo.activityInfo.applicationInfo.loadLabel(mLoader.mPm)
                    .toString();
        }

    }

    /**
     * Perform alphabetical comparison of application entry objects.
     */
    public static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
        // The Collator takes the default locale once, when the comparator is created, and keeps it
        // after a later locale change.
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            return sCollator.compare(object1.getLabel(), object2.getLabel());
        }
    };

    /**
     * This is the fragment showing the application list.
     */
    public static class AppListFragment extends ListFragment implements
            LoaderManager.LoaderCallbacks<List<AppEntry>> {

        // This is the Adapter being used to display the list's data.
        AppListAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new AppListAdapter(getActivity());
            setListAdapter(mAdapter);

            // Start out with a progress indicator.
            setListShown(false);

            // Prepare the loader. Either re-connect with an existing one,
            // or start a new one.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The tag is the intent set in AppListAdapter.getView.
            Intent intent = (Intent) v.getTag();

            // In choose mode the picked class is recorded for the desktop and returned with result
            // code 1024, the same value as the request action.
            if (actionChooseApp) {
                Activity act = (Activity) v.getContext();
                act.setResult(LauncherApplication.APPRESULTCODE, intent);
                HomeActivity2.addDesktopAppClassName(intent.getComponent()
                        .getClassName());
                act.finish();
                return;
            }

            View bg = v.findViewById(R.id.bg);
            String className = intent.getComponent().getClassName();
            String pkgName = intent.getComponent().getPackageName();

            // A tap toggles the row, and the row's highlight view decides which way. When hiding,
            // a highlighted row has just been hidden; in hide mode, a highlighted row has just
            // been shown again. The change is stored at once, and Done only reloads the list.
            if (editMode && !hideMode) {
                // hide this app...
                if (bg.getVisibility() == View.GONE) {
                    LauncherApplication
                            .addHideApp(pkgName, className);
                    highlight.add(position);
                    bg.setVisibility(View.VISIBLE);
                } else {
                    LauncherApplication.deleteHideApp(pkgName,
                            className);
                    highlight.remove(position);
                    bg.setVisibility(View.GONE);
                }

            } else if (editMode && hideMode) {
                // show the hide app
                if (bg.getVisibility() == View.GONE) {
                    LauncherApplication.deleteHideApp(pkgName,
                            className);
                    highlight.add(position);
                    bg.setVisibility(View.VISIBLE);
                } else {
                    LauncherApplication.addHideApp(pkgName, className);
                    highlight.remove(position);
                    bg.setVisibility(View.GONE);
                }

            } else {
                // Starts the app in its own task rather than on top of this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    AppLog.i("AppsActivity", "AppsActivity-startActivity-e="
                            + e);
                }
            }

        }

        @Override
        public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
            // This is called when a new Loader needs to be created.
            return new AppListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<AppEntry>> loader,
                List<AppEntry> data) {
            // Set the new data in the adapter.
            mAdapter.setData(data);

            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<AppEntry>> loader) {
            // Clear the data in the adapter.
            mAdapter.setData(null);
        }

    }

}
