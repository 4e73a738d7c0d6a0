/*
 * Lists the activities that answer the home intent, marks the one the package manager holds as
 * preferred, and can change or launch the home screen. getHomeInfos queries the package manager,
 * wraps each result in a HomeInfo, flags the current preferred one through seekDefaultHome and
 * queryDefaultHome, then sorts by label. setDefaultHome first runs removeDefaultHome when a
 * preferred home exists. It then builds an explicit intent for the chosen item with
 * intentForPosition and passes it to onIntentSelected, which records a preferred-activity filter
 * and starts that activity. The two managers given to the constructor back the query and setting
 * methods.
 */
package com.android.MiEasyMode.ELauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PatternMatcher;

import com.android.MiEasyMode.Common.app.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HomeManager {

    private static final String TAG = "HomeManager";
    private ActivityManager mAM;
    private PackageManager mPM;

    public HomeManager(PackageManager mPM, ActivityManager mAM) {
        this.mPM = mPM;
        this.mAM = mAM;
    }

    /**
     * Returns the filled list itself after in-place sorting; an empty query result gives an empty
     * list.
     */
    public List<HomeInfo> getHomeInfos() {
        AppLog.e("HomeManager", "getHomeInfos");
        List<ResolveInfo> homeActivities = mPM.queryIntentActivities(getHomeIntent(), 0);
        List<HomeInfo> homeList = new ArrayList<>();
        List<HomeInfo> homeListSorted = new ArrayList<>();
        for (ResolveInfo homeActivity : homeActivities) {
            homeList.add(new HomeInfo(homeActivity, mPM, mAM));
        }
        setHomeDefault(homeList);
        homeListSorted = sortHomeList(homeList);
        AppLog.e("HomeManager", "getHomeInfos___homeListSorted = " + homeListSorted);
        return homeListSorted;
    }

    /**
     * Each call builds a fresh MAIN intent with HOME and DEFAULT categories, so callers may change
     * the result freely.
     */
    public Intent getHomeIntent() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return homeIntent;
    }

    /**
     * 根据当前选中的位置 生成当前Home 的界面
     */
    public Intent intentForPosition(List<HomeInfo> homeListSorted, HomeInfo aitem) {
        // Only the list is null-checked. The item's resolve info supplies the component, which
        // makes the intent explicit while keeping the home action and categories.
        if (null == homeListSorted) {
            AppLog.e("HomeManager", "intentForPosition___homeListSorted ==null");
            return null;
        } else {
            Intent intent = new Intent(getHomeIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            ActivityInfo activityInfo = aitem.ri.activityInfo;
            intent.setComponent(new ComponentName(
                    activityInfo.applicationInfo.packageName, activityInfo.name));
            return intent;
        }
    }

    /**
     * When alwaysCheck is true, rebuilds an intent filter from the intent and the chosen
     * ResolveInfo and registers it as the preferred activity across the whole candidate list. In
     * every case it then tries to start the intent.
     */
    protected void onIntentSelected(Context context, ResolveInfo ri, List<HomeInfo> homeListSorted,
                                    Intent intent, boolean alwaysCheck) {
        if (alwaysCheck) {
            IntentFilter filter = new IntentFilter();
            if (intent.getAction() != null) {
                AppLog.i("HomeManager", "onIntentSelected____intent.getAction = "
                        + intent.getAction());
                filter.addAction(intent.getAction());
            }
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                AppLog.i("HomeManager", "onIntentSelected____categories = " + categories);
                for (String cat : categories)
                    filter.addCategory(cat);
            }

            // DEFAULT is added even when the intent lacks it, because implicit activity launches
            // match on that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Keeps only the category bits of the resolve match, which tell whether the match came
            // from the MIME type, the scheme, the host, the path and so on.
            int cat = ri.match & IntentFilter.MATCH_CATEGORY_MASK;
            Uri data = intent.getData();
            if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
                AppLog.i("HomeManager", "onIntentSelected____cat = " + cat);
                String mimeType = intent.resolveType(context);
                if (mimeType != null) {
                    AppLog.i("HomeManager", "onIntentSelected____mimeType = " + mimeType);
                    try {
                        filter.addDataType(mimeType);
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                        AppLog.w("HomeManager", "ResolverActivity", e);
                        // A null filter skips the preferred-activity registration below, while the
                        // launch still happens.
                        filter = null;
                    }
                }
            }
            if (data != null && data.getScheme() != null) {
                AppLog.i("HomeManager", "onIntentSelected____data = " + data);
                AppLog.i("HomeManager", "onIntentSelected____data.getScheme() = "
                        + data.getScheme());
                // The data specification is needed if there was no type,
                // or if the scheme is neither "file:" nor "content:".
                if (cat != IntentFilter.MATCH_CATEGORY_TYPE
                        || (!"file".equals(data.getScheme()) && !"content"
                        .equals(data.getScheme()))) {
                    AppLog.i("HomeManager", "filter.addDataScheme ");
                    filter.addDataScheme(data.getScheme());
                    // Look through the resolved filter to determine which part
                    // of it matched the original Intent.
                    Iterator<IntentFilter.AuthorityEntry> aIt = ri.filter
                            .authoritiesIterator();
                    // Only the first authority of the resolved filter that matches the data is
                    // copied. A negative port is passed on as no port.
                    if (aIt != null) {
                        while (aIt.hasNext()) {
                            IntentFilter.AuthorityEntry a = aIt.next();
                            if (a.match(data) >= 0) {
                                int port = a.getPort();
                                filter.addDataAuthority(a.getHost(),
                                        port >= 0 ? Integer.toString(port) : null);
                                break;
                            }
                        }
                    }
                    Iterator<PatternMatcher> pIt = ri.filter.pathsIterator();
                    if (pIt != null) {
                        String path = data.getPath();
                        // A null path skips the loop; otherwise the first matching pattern is
                        // copied along with its pattern type.
                        while (path != null && pIt.hasNext()) {
                            PatternMatcher p = pIt.next();
                            if (p.match(path)) {
                                filter.addDataPath(p.getPath(), p.getType());
                                break;
                            }
                        }
                    }
                }
            }

            if (filter != null) {
                // Every listed home goes into the set of components the preference covers.
                // bestMatch keeps the highest match value, starting from 0; for example, matches 5
                // and 9 give 9.
                final int N = homeListSorted.size();
                ComponentName[] set = new ComponentName[N];
                int bestMatch = 0;
                for (int i = 0; i < N; i++) {
                    ResolveInfo riP = homeListSorted.get(i).ri;
                    set[i] = new ComponentName(riP.activityInfo.packageName, riP.activityInfo.name);
                    if (riP.match > bestMatch) bestMatch = riP.match;
                    AppLog.e("HomeManager", "set[i] = " + set[i]);
                    AppLog.e("HomeManager", "bestMatch = " + bestMatch);
                }
                // The intent's explicit component becomes the preferred choice among that set.
                context.getPackageManager().addPreferredActivity(filter, bestMatch, set,
                        intent.getComponent());
            }

        }
        // A missing target activity is only logged, so the caller gets no signal that the launch
        // failed.
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLog.i("HomeManager", "HomeManager-startActivity-e=" + e);
            }
        }
    }

    /**
     * getPreferredActivities fills the two lists in parallel, with a null package meaning all
     * packages, so filter i belongs to component i. The first filter with MAIN, HOME and DEFAULT
     * wins; null means no preferred home.
     */
    public ComponentName queryDefaultHome() {
        ComponentName defaultHome = null;
        List<IntentFilter> filterList = new ArrayList<>();
        List<ComponentName> activityList = new ArrayList<>();
        mPM.getPreferredActivities(filterList, activityList, null);
        for (int i = 0; i < activityList.size(); i++) {
            IntentFilter filter = filterList.get(i);
            if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME)
                    && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                defaultHome = activityList.get(i);
                break;
            }
        }
        return defaultHome;
    }

    /**
     * Enables the component named by MockHome in this package, launches the home intent while it
     * is enabled, returns the component to its manifest state, then starts homeClass. The
     * component is always the one named by MockHome; homeClass only decides which activity is
     * started last.
     */
    public void removeDefaultHome(Context context, Class<?> homeClass) {
        String PACKAGENAME = context.getPackageName();
        String CLASSNAME = MockHome.class.getName();
        ComponentName home = new ComponentName(PACKAGENAME, CLASSNAME);
        // DONT_KILL_APP keeps this app's process running across the state change.
        mPM.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
        mPM.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
        context.startActivity(new Intent(context, homeClass));
    }

    /**
     * Returns the index of the first item whose checkDefault accepts the preferred home's package.
     * It returns -1 when there is no preferred home or no item matches.
     */
    public int seekDefaultHome(List<HomeInfo> aHomeList) {
        ComponentName defaultName = queryDefaultHome();
        int indexPos = -1;
        if (null != defaultName) {
            indexPos = seekDefaultHome(aHomeList, defaultName.getPackageName());
        }
        return indexPos;
    }

    public int seekDefaultHome(List<HomeInfo> aHomeList, String aPkgName) {
        for (int i = 0; i < aHomeList.size(); i++) {
            if (aHomeList.get(i).checkDefault(aPkgName)) {
                return i;
            }
        }
        return -1;
    }

    public void setDefaultHome(Context context, List<HomeInfo> homeListSorted, HomeInfo aitem) {
        ComponentName defaultComponent;
        // removeDefaultHome runs only when a preferred home exists. The preference is read again
        // afterwards only for logging.
        if (queryDefaultHome() != null) {
            defaultComponent = queryDefaultHome();
            AppLog.i("HomeManager", "SetDefaultBton the last DefaultHome () is  " + defaultComponent);
            removeDefaultHome(context, HomeActivity.class);
            defaultComponent = queryDefaultHome();
            AppLog.w("HomeManager", "SetDefaultBton after clean DefaultHome()= " + defaultComponent);
        }
        Intent intent = intentForPosition(homeListSorted, aitem);
        AppLog.i("HomeManager", "isRuning = " + aitem.runningInfo.isRunning);
        if (!aitem.isDefault) {
            AppLog.i("HomeManager", "toast");
        }
        // alwaysCheck is true, so the item is both recorded as preferred and launched.
        onIntentSelected(context, aitem.ri, homeListSorted, intent, true);
        AppLog.e("HomeManager", " has set DefaultHome");
    }

    /**
     * Flags change only when a match is found: all are cleared and the matched item is set, so a
     * match at index 2 leaves only item 2 flagged. With no match, the flags keep whatever values
     * they had.
     */
    public void setHomeDefault(List<HomeInfo> aHomeList) {
        int defaultPos = seekDefaultHome(aHomeList);
        if ((defaultPos > -1) && (defaultPos < aHomeList.size())) {
            for (HomeInfo item : aHomeList) {
                item.isDefault = false;
            }
            aHomeList.get(defaultPos).isDefault = true;
        }
    }

    public List<HomeInfo> sortHomeList(List<HomeInfo> homeList) {
        // Sorts the given list in place and returns that same list, ordered by each item's label.
        Collections.sort(homeList, new ComparatorUser());
        return homeList;
    }

    /**
     * Restricting the home intent to one package starts that package's home activity. The calling
     * activity is finished afterwards.
     */
    public void switchHome(Activity activity, String aPkgName) {
        Intent intent = getHomeIntent();
        intent.setPackage(aPkgName);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * With no package set, the system resolves the home intent on its own.
     */
    public void switchHome(Context context) {
        Intent intent = getHomeIntent();
        context.startActivity(intent);
    }

    public class ComparatorUser implements Comparator<HomeInfo> {

        /**
         * Orders by label alone. Items with equal labels keep their relative order, since
         * Collections.sort is stable.
         */
        @Override
        public int compare(HomeInfo lhs, HomeInfo rhs) {
            return lhs.label.compareTo(rhs.label);
        }
    }
}
