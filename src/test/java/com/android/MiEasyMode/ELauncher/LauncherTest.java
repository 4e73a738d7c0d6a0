/*
 * Robolectric tests that drive the easy-mode launcher through its home screens, app lists, style
 * switcher, lock view and APK manager, and check views, started intents, stored preferences and
 * package-manager state. Before each test, two fake launchable apps, "Clock" and "Notes", are
 * registered so the app list has known rows. Small helpers read tile titles from the workspace,
 * find list rows by label and simulate taps. Tests rely on the base class's app instance and its
 * start and idle helpers.
 */
package com.android.MiEasyMode.ELauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.ApkManager.ApkManagerFactory;
import com.android.MiEasyMode.Common.ApkManager.IApkManager;
import com.android.MiEasyMode.ELauncher2.HomeActivity2;
import com.android.MiEasyMode.ELauncher3.HomeActivity3;
import com.android.MiEasyMode.ESwitcher.ESwitcherActivity;
import com.android.MiEasyMode.HostApplication;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ProgramTestBase {
    private static final String PKG = "com.android.MiEasyMode";

    /**
     * Runs before every test, so each test sees the same two extra apps on top of whatever the
     * base class installs.
     */
    @Before
    public void installApps() {
        passFirstStart();
        ComponentName clock = new ComponentName("org.example.clock", "org.example.clock.Clock");
        // addActivityIfNotPresent returns the ActivityInfo it registered; setting
        // nonLocalizedLabel on it is what makes the list show "Clock" and not a class name.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        info.nonLocalizedLabel = "Clock";
        // One filter object is reused for both activities, so both resolve for a MAIN plus
        // LAUNCHER query.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, filter);
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Notes");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel =
                "Notes";
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);
    }

    /**
     * Returns "" when no style has been stored, so the tests can tell a stored launcher name apart
     * from nothing stored.
     */
    private String defaultLauncher() {
        return app.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE)
                .getString("default_launcher", "");
    }

    /**
     * The index is the workspace child index, and every such child is expected to contain an
     * item_title TextView; any other child makes this throw.
     */
    private static String tileTitle(Activity home, int index) {
        TouchBase workspace = (TouchBase) home.findViewById(R.id.workspace);
        return ((TextView) workspace.getChildAt(index).findViewById(R.id.item_title)).getText()
                .toString();
    }

    private static ListView appList(Activity apps) {
        // Runs the base class's idle step first, so work the activity posted while loading its
        // list has run before the list is read.
        idle();
        return (ListView) apps.findViewById(android.R.id.list);
    }

    /**
     * Linear scan over the adapter with an exact label match, casting every item to AppEntry; -1
     * means absent, which tests use to prove an app was hidden or taken onto a tile.
     */
    private static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppsActivity.AppEntry) list.getAdapter().getItem(i)).getLabel().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    private static View tapRow(ListView list, int row) {
        // A new row view is built with a null convertView and clicked with position and id both
        // equal to row; the view is returned so callers can inspect the mark drawn on it.
        View view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, row);
        return view;
    }

    @Test
    public void desktopStartsWithItsTilesAndWeather() {
        // The weather row is inserted before the home screen starts so it is read on start; tMin
        // 12 and tMax 20 must show as "12~20°C", minimum first.
        ContentValues weather = new ContentValues();
        weather.put("cityId", 101);
        weather.put("isDefault", 1);
        weather.put("skWeather", 1);
        weather.put("tMax", 20);
        weather.put("tMin", 12);
        app.getContentResolver().insert(Uri.parse("content://hf.weather/weather"), weather);

        HomeActivity home = start(HomeActivity.class, null);
        assertEquals("All apps", tileTitle(home, 0));
        assertEquals("Desktop style", tileTitle(home, 1));
        assertEquals("Add an app", tileTitle(home, 2));
        assertEquals("12~20°C",
                ((TextView) home.findViewById(R.id.weather)).getText().toString());
        // Starting the first home screen alone is expected to store "Launcher1" as the default.
        assertEquals("Launcher1", defaultLauncher());

        TouchBase workspace = (TouchBase) home.findViewById(R.id.workspace);
        assertEquals(3, workspace.getScreenCount());
        // Screen 1 is the second of three; the second indicator must then have a background, and
        // one different from the first's.
        workspace.snapToScreen(1);
        View points = home.findViewById(R.id.workSpacePageIndicator);
        assertTrue(points.findViewById(R.id.pageIndicator2).getBackground() != null
                && points.findViewById(R.id.pageIndicator2).getBackground()
                != points.findViewById(R.id.pageIndicator1).getBackground());
    }

    @Test
    public void fixedTileStartsItsScreen() {
        HomeActivity home = start(HomeActivity.class, null);
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(1).performClick();
        // getNextStartedActivity removes the intent from the queue, so the next call further down
        // sees only the Messages tile's launch.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ESwitcherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Messages", tileTitle(home, 7));
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(7).performClick();
        assertEquals(PKG + ".ESMS.ui.ConversationList",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appPickedIntoVariableTileLeavesTheAppList() {
        HomeActivity home = start(HomeActivity.class, null);
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(2).performClick();
        // Tile 2 asks for an app through startActivityForResult, tagging the request with action
        // GETAPP.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AppsActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(LauncherApplication.GETAPP, pick.getIntExtra("action", -1));

        // The request intent itself starts the list, so the list sees the GETAPP extra and treats
        // a tap as a pick, not a launch.
        AppsActivity apps = start(AppsActivity.class, pick);
        ListView list = appList(apps);
        tapRow(list, rowOf(list, "Clock"));
        assertTrue(apps.isFinishing());
        assertEquals(LauncherApplication.APPRESULTCODE, shadowOf(apps).getResultCode());

        // The list's own result code and data are handed back to home, which then relabels tile 2
        // with the picked app.
        shadowOf(home).receiveResult(pick, shadowOf(apps).getResultCode(),
                shadowOf(apps).getResultIntent());
        assertEquals("Clock", tileTitle(home, 2));
        // Clears earlier queued starts so the next read is the launch made by the relabelled tile.
        shadowOf(home).clearNextStartedActivities();
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(2).performClick();
        assertEquals("org.example.clock.Clock",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A list started without the action extra no longer contains Clock once Clock sits on a
        // tile.
        AppsActivity all = start(AppsActivity.class, null);
        assertEquals(-1, rowOf(appList(all), "Clock"));
    }

    @Test
    public void appListLaunchesHidesAndUnhides() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(0).performClick();
        // Tile 0 opens the full app list; its intent starts the list, where a tap launches the
        // app.
        AppsActivity apps = start(AppsActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = appList(apps);
        tapRow(list, rowOf(list, "Clock"));
        assertEquals("org.example.clock.Clock",
                shadowOf(apps).getNextStartedActivity().getComponent().getClassName());

        // Hide it through the option menu, then Done.
        apps.onMenuOpened(0, null);
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.common_list_menu);
        // The popup menu has two entries: entry 0 begins marking apps to hide, and entry 1 opens
        // the list of hidden apps.
        assertEquals(2, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        list = appList(apps);
        View marked = tapRow(list, rowOf(list, "Clock"));
        // The bg child is the selection mark, drawn on the returned view.
        assertEquals(View.VISIBLE, marked.findViewById(R.id.bg).getVisibility());
        apps.findViewById(R.id.done).performClick();
        list = appList(apps);
        assertEquals(-1, rowOf(list, "Clock"));
        // A row view recycled for the next app shows no mark.
        assertEquals(View.GONE, list.getAdapter().getView(0, marked, list).findViewById(R.id.bg)
                .getVisibility());
        assertTrue(LauncherApplication.isHideApp("org.example.clock.Clock"));

        // A restart reloads the hidden set from the provider.
        Field field = LauncherApplication.class.getDeclaredField("hideAppClassNameSet");
        field.setAccessible(true);
        ((Set<?>) field.get(null)).clear();
        app.onCreate();
        assertTrue(LauncherApplication.isHideApp("org.example.clock.Clock"));

        // Unhide: the hidden list shows it, a tap gives it back.
        apps.onMenuOpened(0, null);
        // Reuses the menu ListView from the first popup to open the hidden list, which must hold
        // just Clock.
        menu.performItemClick(null, 1, 1);
        list = appList(apps);
        assertEquals(1, list.getAdapter().getCount());
        tapRow(list, 0);
        apps.findViewById(R.id.done).performClick();
        assertTrue(rowOf(appList(apps), "Clock") >= 0);
        // With Clock unhidden, no app row may keep status 2.
        Cursor c = app.getContentResolver().query(AppItem.APPS_CONTENT_URI, null,
                "app_status=2", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void recreatedAppListsLeaveEditModeOnDone() {
        // Both the first-style and second-style app lists are checked the same way.
        for (Class<? extends Activity> cls : List.of(AppsActivity.class,
                com.android.MiEasyMode.ELauncher2.AppsActivity.class)) {
            ActivityController<? extends Activity> apps = startController(cls, null);
            // Recreation swaps in a new activity instance, so Done is clicked on apps.get(), the
            // new one, and must still hide itself there.
            apps.recreate();
            apps.get().findViewById(R.id.done).performClick();
            assertEquals(View.GONE, apps.get().findViewById(R.id.done).getVisibility());
        }
    }

    @Test
    public void newAppRowReachesTheListsObservers() {
        List<Uri> changes = new ArrayList<>();
        // Registered for the apps URI and its descendants; a single insert must produce exactly
        // one callback, so a missing or duplicate notification fails.
        app.getContentResolver().registerContentObserver(AppItem.APPS_CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        ContentValues row = new ContentValues();
        row.put("app_name", "Clock");
        app.getContentResolver().insert(AppItem.APPS_CONTENT_URI, row);
        assertEquals(1, changes.size());
    }

    @Test
    public void switcherMovesBetweenTheThreeStyles() {
        PackageManager pm = app.getPackageManager();
        HomeActivity home = start(HomeActivity.class, null);

        ESwitcherActivity switcher = start(ESwitcherActivity.class, null);
        // Choosing style 2 must finish both the old home and the switcher, enable HomeActivity2
        // and disable HomeActivity.
        switcher.findViewById(R.id.eswitcher_style2_btn).performClick();
        idle();
        assertTrue(home.isFinishing());
        assertTrue(switcher.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, HomeActivity2.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, HomeActivity.class)));
        // The switcher's started intent is used to bring up the new home, which then stores
        // "Launcher2".
        Intent next = shadowOf(switcher).getNextStartedActivity();
        HomeActivity2 home2 = (HomeActivity2) start(HomeActivity2.class, next);
        assertEquals("Launcher2", defaultLauncher());
        assertEquals("All apps", tileTitle(home2, 0));

        switcher = start(ESwitcherActivity.class, null);
        // The same steps again, moving from the second style to the third.
        switcher.findViewById(R.id.eswitcher_style3_btn).performClick();
        idle();
        assertTrue(home2.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, HomeActivity3.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, HomeActivity2.class)));
        start(HomeActivity3.class, shadowOf(switcher).getNextStartedActivity());
        assertEquals("Launcher3", defaultLauncher());
    }

    @Test
    public void lockViewShowsOnScreenOffAndGoesOnUnlock() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Turning the screen off is expected to add the lock view to the window manager; the loop
        // keeps the last added view that contains an unlock control.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        View lock = null;
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.lock_unlock) != null) {
                lock = view;
            }
        }
        assertNotNull(lock);
        assertFalse(((TextView) lock.findViewById(R.id.lock_time)).getText().toString().isEmpty());
        // A long press on unlock must remove the lock window.
        lock.findViewById(R.id.lock_unlock).performLongClick();
        assertFalse(windows.getViews().contains(lock));
    }

    @Test
    public void defaultLauncherReachesTheCompanionService() {
        // Pending main-looper work is run first so setup from startup is done before the call.
        idle();
        // Style 2 maps to the app's own package and HomeActivity2, both passed on to the companion
        // service.
        assertTrue(app.setDefaultLauncher(2));
        assertEquals(PKG, HostApplication.apiService.getDefaultHomePackage());
        assertEquals(HomeActivity2.class.getName(),
                HostApplication.apiService.getDefaultHomeClass());
    }

    @Test
    public void speechEngineIsFoundOnceInstalled() {
        assertNotNull(app.getTtsManager());
        // checkInstalledApk takes the short key "tts", not a package name.
        assertTrue(ApkManagerFactory.getApkManager()
                .checkInstalledApk(app, "tts"));
    }

    @Test
    public void apkManagerUpgradesOlderPackagesAndForgetsOnlyAFailedDownload() throws Exception {
        IApkManager apks = ApkManagerFactory.getApkManager();
        HostApplication.installApp(app, "org.example.phone");
        // After installApp, the manager reports an upgrade for that package but none for the app
        // itself.
        assertTrue(apks.checkInstalledApkUpgrade(app, "org.example.phone"));
        assertFalse(apks.checkInstalledApkUpgrade(app, PKG));

        // The speech engine package is removed and a tts.apk file exists in external files while
        // the stored download is marked failed, so the check must both report false and drop that
        // download id.
        shadowOf(app.getPackageManager()).removePackage("com.iflytek.tts");
        new File(app.getExternalFilesDir(null), "tts.apk").createNewFile();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // The URL is only enqueued on the shadow download manager; nothing is fetched.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/tts.apk")));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
        request.setStatus(DownloadManager.STATUS_FAILED);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putLong("tts", id).putString("other", "kept").commit();
        assertFalse(apks.checkInstalledApk(app, "tts"));
        assertFalse(settings.contains("tts"));
        // Only the "tts" key is removed; other entries in the same preferences survive.
        assertEquals("kept", settings.getString("other", null));
    }
}
