/*
 * Robolectric tests drive the launcher's settings, sharing, memory-cleaning and quick-network
 * screens through their real views and dialogs. Each test starts screens with the inherited start
 * and startController helpers, acts on views, and then checks the recorded effects: the next
 * started activity or service, values in the desktop preference store, switches on the application
 * object, shadowed system services and toasts. Screens talk to each other only through that store,
 * the application object and the intents they start, so a later screen is started after an earlier
 * one has written its choice. Tests that need the home screen without the consent and guide
 * redirects call passFirstStart first.
 */
package com.android.MiEasyMode.ESettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.EClearMemory.ClearMemoryActivity;
import com.android.MiEasyMode.ELauncher.AppsActivity;
import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELockScreen.EmergencyHelper;
import com.android.MiEasyMode.ESwitcher.ESwitcherActivity;
import com.android.MiEasyMode.EquickAdmin.WifiAdmin;
import com.android.MiEasyMode.EquickOperator.EquickInternetActivity;
import com.android.MiEasyMode.EquickOperator.QuickOperator;
import com.android.MiEasyMode.HostApplication;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ProgramTestBase {
    /**
     * Package name, used to build expected class names and to compare package extras.
     */
    private static final String PKG = "com.android.MiEasyMode";

    /**
     * Opens the preference file that the screens write consent, first-run, font and other choices
     * into; reading it right after a click shows what that click stored.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * Pops the oldest recorded activity start, so each call returns the next one. Gives null when
     * nothing was started. An intent without an explicit component would throw here, so implicit
     * intents are read from the shadow directly.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Throws ClassCastException if the id does not name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Settings rows are containers that each hold a view with the same checkbox id, so the row is
     * found first and the box is searched only inside it.
     */
    private static CompoundButton box(Activity screen, int row) {
        return (CompoundButton) screen.findViewById(row).findViewById(R.id.checkbox);
    }

    @Test
    public void firstStartShowsConsentThenGuideThenNothing() {
        HomeActivity home = start(HomeActivity.class, null);
        // With an empty preference store the home screen sends the user to the consent screen
        // first.
        assertEquals(EPermissionsActivity.class.getName(), nextStarted(home));

        // Reject leaves the consent open for the next time.
        EPermissionsActivity consent = start(EPermissionsActivity.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In this dialog the button with id dialog_button_ok is the one that rejects: the screen
        // finishes and stores false.
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(consent.isFinishing());
        // The default passed is true, so passing proves that false was actually written.
        assertFalse(settings().getBoolean("accept_permissions", true));

        consent = start(EPermissionsActivity.class, null);
        dialog = ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.alwaysHideBtn)).setChecked(true);
        dialog.findViewById(R.id.dialog_button_cancel).performClick();
        // Checking always-hide and pressing the button with id dialog_button_cancel accepts,
        // stores both flags and moves on to the home screen.
        assertTrue(settings().getBoolean("accept_permissions", false));
        assertTrue(settings().getBoolean("always_hide_permissions", false));
        assertEquals(HomeActivity.class.getName(), nextStarted(consent));

        home = start(HomeActivity.class, null);
        // Once consent is stored but first_time is not yet false, the home screen opens the guide.
        assertEquals(Help.class.getName(), nextStarted(home));

        // Back out of the guide: the consent is taken back, but "always hide" keeps it away.
        ActivityController<Help> back = Robolectric.buildActivity(Help.class).setup();
        back.get().onBackPressed();
        back.pause().stop().destroy();
        // Backing out of the guide resets the consent flag to false; the always-hide flag stored
        // earlier stays set.
        assertFalse(settings().getBoolean("accept_permissions", true));

        Help help = start(Help.class, null);
        // Finishing the guide stores first_time as false, returns to home and closes the guide.
        help.findViewById(R.id.button31).performClick();
        assertFalse(settings().getBoolean("first_time", true));
        assertEquals(HomeActivity.class.getName(), nextStarted(help));
        assertTrue(help.isFinishing());

        // Drops any starts still queued so the final null check only sees what the new home screen
        // starts.
        shadowOf(help).clearNextStartedActivities();
        home = start(HomeActivity.class, null);
        // Consent is false again here, yet no redirect happens, so the always-hide flag together
        // with first_time false is enough to keep both screens away.
        assertNull(nextStarted(home));
    }

    @Test
    public void desktopMenuOpensDesktopSettings() {
        passFirstStart();
        HomeActivity home = start(HomeActivity.class, null);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(android.view.Menu.FIRST));
        // The expected name is built as a string from PKG rather than from a class reference.
        assertEquals(PKG + ".ESettings.DesktopSettings", nextStarted(home));
    }

    @Test
    public void fontSizeChangesTheThemeOtherScreensTake() {
        About before = start(About.class, null);
        // Baseline text size under the default theme, taken before any font choice.
        float normal = ((TextView) before.findViewById(R.id.about_version)).getTextSize();

        DesktopSettingsCommon common = start(DesktopSettingsCommon.class, null);
        common.findViewById(R.id.font_setting).performClick();
        Dialog fonts = ShadowDialog.getLatestDialog();
        assertTrue(fonts.isShowing());
        CompoundButton big = (CompoundButton) fonts.findViewById(R.id.font_size_big)
                .findViewById(R.id.radio_button_view);
        // Checking the radio stores the choice at once; no confirm button is pressed.
        big.setChecked(true);
        assertEquals("BIG", settings().getString("Settings_Font", null));
        // The size radios are exclusive, so the medium one is cleared.
        assertFalse(((CompoundButton) fonts.findViewById(R.id.font_size_mediun)
                .findViewById(R.id.radio_button_view)).isChecked());
        // The settings screen finishes and starts itself again so the new theme takes effect on
        // it.
        assertTrue(common.isFinishing());
        assertEquals(DesktopSettingsCommon.class.getName(), nextStarted(common));
        assertEquals(R.style.em_theme_large, app.getMyTheme());

        About after = start(About.class, null);
        // A screen started after the change picks up the large theme, so the same text is drawn
        // bigger.
        assertTrue(((TextView) after.findViewById(R.id.about_version)).getTextSize() > normal);
    }

    @Test
    public void commonSettingsSetRingtonesAndOpenTheirScreens() {
        DesktopSettingsCommon common = start(DesktopSettingsCommon.class, null);
        // This launcher is the default home here, so the row that makes it one is hidden.
        assertEquals(View.GONE, common.findViewById(R.id.lock_us).getVisibility());
        // Unchecking the weather row makes the home screen hide the weather view's parent.
        box(common, R.id.show_wether).setChecked(false);
        passFirstStart();
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(View.GONE, ((View) home.findViewById(R.id.weather).getParent()).getVisibility());

        common.findViewById(R.id.ringtone_settings).performClick();
        // The picker is started for a result, so it is read from the for-result queue.
        Intent picker = shadowOf(common).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Feeding the picked URI back through onActivityResult makes the screen write it as the
        // system default ringtone.
        shadowOf(common).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE));

        common.findViewById(R.id.noticetone_settings).performClick();
        picker = shadowOf(common).getNextStartedActivityForResult().intent;
        // The second picker must ask for the notification type; -1 is returned if the extra is
        // missing.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        Uri notice = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(common).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, notice));
        assertEquals(notice, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));

        common.findViewById(R.id.voice_broadcast).performClick();
        assertEquals(DesktopSettingsVoice.class.getName(), nextStarted(common));
        common.findViewById(R.id.wallpaper_settings).performClick();
        // The wallpaper intent has no component, so it is read from the shadow instead of through
        // nextStarted.
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                shadowOf(common).getNextStartedActivity().getAction());
    }

    @Test
    public void voiceSwitchesReachWhatTheDialerAndInCallScreenRead() {
        DesktopSettingsVoice voice = start(DesktopSettingsVoice.class, null);
        // The dialer's digits are read out in Chinese only.
        assertEquals(View.GONE, voice.findViewById(R.id.voice_dialer).getVisibility());
        // The in-call voice switch is on by default.
        assertTrue(box(voice, R.id.voice_in_call).isChecked());

        box(voice, R.id.voice_in_call).setChecked(false);
        box(voice, R.id.voice_clock).setChecked(false);
        assertFalse(app.getIncallVoiceSwitch());
        assertFalse(app.getClockVoiceSwitch());
        // The dialer switch, whose row is hidden, keeps its default of true.
        assertTrue(app.getDialerVoiceSwitch());

        // A fresh screen reads the stored values back into its boxes.
        DesktopSettingsVoice again = start(DesktopSettingsVoice.class, null);
        assertFalse(box(again, R.id.voice_in_call).isChecked());
        assertTrue(box(again, R.id.voice_dialer).isChecked());
    }

    @Test
    public void aboutShowsTheVersionAndAsksTheUpdaterOnlyOnline() {
        About about = start(About.class, null);
        // The version text is found through the decor view, so a view outside the content area
        // would still be found.
        assertEquals("Version: 1.0", text(about.getWindow().getDecorView(), R.id.about_version));
        Button update = (Button) about.findViewById(R.id.about_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        shadowOf(app).clearStartedServices();
        // With the default connected network, the click starts the update-check service with this
        // package as the target.
        update.performClick();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.talletia.AliveUpdate.AliveUpdateService.checkUpdate", check.getAction());
        assertEquals(PKG, check.getStringExtra("packageName"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the screen treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        update.performClick();
        // Offline, no service is started and a dialog is shown instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    private static IntentFilter sendFilter(String type) {
        // Implicit starts add the DEFAULT category when resolving, so a filter without it would
        // not match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Turns the checked exception into a test failure so callers need no throws clause.
            throw new AssertionError(e);
        }
        return filter;
    }

    @Test
    public void shareBySmsBluetoothAndAliveShare() {
        ComponentName bluetooth = new ComponentName("com.android.bluetooth",
                "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        HostApplication.installApp(app, "com.android.bluetooth");
        // Registers a Bluetooth activity that accepts a send of any type, so the share screen can
        // send the APK to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(bluetooth);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(bluetooth,
                sendFilter("*/*"));
        EShare share = start(EShare.class, null);
        GridView grid = (GridView) share.findViewById(R.id.gridview);
        // Without WeChat, Weibo or Yixin only the five fixed tiles show.
        assertEquals(5, grid.getAdapter().getCount());
        // Tile 3 opens the SMS composer with the share text followed by the download link as the
        // body.
        grid.performItemClick(null, 3, 3);
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals("vnd.android-dir/EMMS-ESMS", sms.getType());
        assertEquals(share.getString(R.string.share_info) + "http://download.example/Mi-EasyMode.apk",
                sms.getStringExtra("sms_body"));

        // Tile 1 opens the QR code screen.
        grid.performItemClick(null, 1, 1);
        assertEquals(EQRCodeShow.class.getName(), nextStarted(share));

        // Tile 0 sends the APK to the registered Bluetooth activity with a stream extra.
        grid.performItemClick(null, 0, 0);
        Intent apk = shadowOf(share).getNextStartedActivity();
        assertEquals(bluetooth, apk.getComponent());
        assertTrue(apk.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // Tile 2 shows a dialog instead of starting an activity.
        grid.performItemClick(null, 2, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareByWeChatHandsTheMessageToTheSdk() {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.Share");
        // Registering a text/plain send handler in this package adds two tiles, taking the count
        // from 5 to 7.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat,
                sendFilter("text/plain"));

        EShare share = start(EShare.class, null);
        GridView grid = (GridView) share.findViewById(R.id.gridview);
        assertEquals(7, grid.getAdapter().getCount());
        // The last tile, at position 6, sends the link to that package with scene 1 and a
        // non-empty thumbnail.
        grid.performItemClick(null, 6, 6);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.android.MiEasyMode",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, sent.getIntExtra("scene", -1));
        assertTrue(sent.getByteArrayExtra("thumbData").length > 0);
    }

    @Test
    public void desktopSettingsRowsOpenTheirScreensAndBoxesFollowTheSystem() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned on both through the manager and in the shadow's reported state.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDataEnabled(true);
        // Maps the default data subscription to the same shadow, so a lookup for that subscription
        // sees data as enabled.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        DesktopSettings hub = start(DesktopSettings.class, null);
        // On start the boxes show the current system state.
        assertTrue(box(hub, R.id.net_settings_wifi).isChecked());
        assertTrue(box(hub, R.id.net_settings_data).isChecked());

        hub.findViewById(R.id.switcher_settings).performClick();
        assertEquals(ESwitcherActivity.class.getName(), nextStarted(hub));
        hub.findViewById(R.id.emergency_enabled).performClick();
        assertEquals(EmergencyHelper.class.getName(), nextStarted(hub));
        hub.findViewById(R.id.share_us).performClick();
        assertEquals(EShare.class.getName(), nextStarted(hub));
        hub.findViewById(R.id.about_us).performClick();
        assertEquals(About.class.getName(), nextStarted(hub));
        hub.findViewById(R.id.normal_settings).performClick();
        // Common settings are opened for a result, so this start is read from the for-result
        // queue.
        assertEquals(DesktopSettingsCommon.class.getName(),
                shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());

        box(hub, R.id.emergency_enabled).setChecked(false);
        // Unchecking the emergency box writes the application's emergency switch at once.
        assertFalse(app.getEmergencySwitch());

        // A tap turns Wi-Fi off; Wi-Fi turned back on and off elsewhere moves the box with it.
        box(hub, R.id.net_settings_wifi).performClick();
        assertFalse(wifi.isWifiEnabled());
        // Each broadcast must reach the screen's receiver; idle runs the main looper so it is
        // delivered before the box is checked.
        for (int state : new int[] {WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED}) {
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
            idle();
            assertEquals(state == WifiManager.WIFI_STATE_ENABLED,
                    box(hub, R.id.net_settings_wifi).isChecked());
        }
    }

    private static JSONObject clientInfo(Intent view) throws Exception {
        String url = view.getData().toString();
        // The client details travel as a hex string after the first '=' in the URL.
        assertTrue(url.startsWith("http://portal.example/feedback?clientinfo="));
        String hex = url.substring(url.indexOf('=') + 1);
        // Each pair of hex digits makes one byte, for example "4a0f" gives 0x4a and 0x0f; an odd
        // last digit is dropped.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Decrypts with DES/ECB/PKCS5 under the key bytes given here; with any other key or mode
        // doFinal throws and the test fails.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("YOUR_DES_KEY".getBytes("UTF-8"))));
        return new JSONObject(new String(cipher.doFinal(data), "UTF-8"));
    }

    @Test
    public void feedbackSendsTheClientDetailsWithTheSignedInAccount() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        // The account and uid given at sign-in must reach the JSON.
        HostApplication.accountService.signIn(null, "ann@example.org", "u42");
        DesktopSettings hub = start(DesktopSettings.class, null);
        hub.findViewById(R.id.feedback).performClick();
        // Runs queued main-looper work before the started activity is read.
        idle();
        Intent view = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        JSONObject info = clientInfo(view);
        assertEquals("ann@example.org", info.getString("account"));
        assertEquals("u42", info.getString("uid"));
        assertEquals("860000000000001", info.getString("deviceId"));
        assertEquals("1.0", info.getString("appVerName"));
        assertEquals(PKG, info.getString("appUid"));

        // No one signed in: the account is empty.
        HostApplication.accountService.signOut();
        hub = start(DesktopSettings.class, null);
        hub.findViewById(R.id.feedback).performClick();
        idle();
        // After sign-out the account field is present but empty.
        assertEquals("", clientInfo(shadowOf(hub).getNextStartedActivity()).getString("account"));
    }

    @Test
    public void launcherLockOpensTheOtherHomesDetailsWithItsTip() {
        // Disabling this app's home activity and registering another home handler leaves the other
        // app as the home to show.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, HomeActivity.class),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ComponentName other = new ComponentName("org.example.home", "org.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);

        ActivityController<ELauncherLock> controller = startController(ELauncherLock.class, null);
        ELauncherLock lock = controller.get();
        Button use = (Button) lock.findViewById(R.id.btn_use);
        // The use button is enabled in this setup.
        assertTrue(use.isEnabled());
        use.performClick();
        Intent details = shadowOf(lock).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                details.getAction());
        // The details screen opens for the other home's package.
        assertEquals("package:org.example.home", details.getData().toString());

        // Advances the clock by 300 ms so the delayed floating tip is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View tip = null;
        // Scans every window the manager holds for the tip's close button; the last match is kept.
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.float_view_close_btn) != null) {
                tip = view;
            }
        }
        assertNotNull(tip);
        // Back from the details screen takes the tip away.
        controller.pause().resume();
        assertFalse(windows.getViews().contains(tip));
    }

    /** The app list, once its loader has filled it in the background (at most about 20 s). */
    private static ListView appList(Activity apps) {
        ListView list = (ListView) apps.findViewById(android.R.id.list);
        // Runs at most 70 idle rounds; the list is returned even if still empty, so later
        // assertions fail instead of the test hanging.
        for (int i = 0; i < 70 && (list.getAdapter() == null || list.getAdapter().isEmpty()); i++) {
            idle();
        }
        return list;
    }

    /** Lets the cleaner's worker and its delayed report run until it has finished (bounded). */
    private static void cleanUp(Activity cleaner) {
        // Each round runs pending work and moves the clock 300 ms, so 70 rounds cover about 21 s
        // of simulated time.
        for (int i = 0; i < 70 && !cleaner.isFinishing(); i++) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static int rowOf(ListView list, String label) {
        // Linear search by label; gives -1 when no row matches. Each item is assumed to be an
        // AppsActivity.AppEntry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppsActivity.AppEntry) list.getAdapter().getItem(i)).getLabel().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    private static ActivityManager.RunningAppProcessInfo process(String pkg, int importance) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(pkg, 0, new String[] {pkg});
        // Importance decides which processes the cleaner treats as background.
        info.importance = importance;
        return info;
    }

    private static void memory(ActivityManager am, long avail) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Sets the available memory that later getMemoryInfo calls report.
        info.availMem = avail;
        shadowOf(am).setMemoryInfo(info);
    }

    @Test
    public void clearMemoryFromTheAppListEndsBackgroundAppsAndTellsWhatWasFreed() {
        passFirstStart();
        AppsActivity apps = start(AppsActivity.class, null);
        ListView list = appList(apps);
        assertTrue(rowOf(list, "Quick tools") >= 0);
        int row = rowOf(list, "Clean memory");
        // A real row view is built and passed because the click listener may read from it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent clean = shadowOf(apps).getNextStartedActivity();
        assertEquals(ClearMemoryActivity.class.getName(), clean.getComponent().getClassName());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // One foreground and one cached process; only the cached one may be ended.
        shadowOf(am).setProcesses(Arrays.asList(
                process("org.example.music", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("org.example.clock", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
        // 100L << 20 is 104857600 bytes, read when the cleaner starts.
        memory(am, 100L << 20);
        ClearMemoryActivity cleaner = start(ClearMemoryActivity.class, clean);
        // After cleaning 150 MB is free, so the report is 150 - 100 = 50, shown as "50.0MB".
        memory(am, 150L << 20);
        cleanUp(cleaner);
        // The shadow records the package passed to the last background kill, and it is the cached
        // one.
        assertEquals("org.example.clock", shadowOf(am).getBackgroundPackage());
        assertEquals("Memory freed: 50.0MB", ShadowToast.getTextOfLatestToast());
        assertTrue(cleaner.isFinishing());

        // Nothing more to free.
        cleanUp(start(ClearMemoryActivity.class, clean));
        assertEquals("Memory is already clean", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearMemoryTurnedDuringCleaningCleansAndTellsOnce() {
        ActivityController<ClearMemoryActivity> cleaner =
                startController(ClearMemoryActivity.class, null);
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating while cleaning recreates the activity; exactly one toast shows the report is
        // not given twice.
        cleaner.configurationChange(turned);
        cleanUp(cleaner.get());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void quickInternetTurnsWifiOnAndDrivesWifiAndData() {
        QuickOperator tools = start(QuickOperator.class, null);
        ListView list = (ListView) tools.findViewById(R.id.list_view);
        // Item 0 starts no activity.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(tools).getNextStartedActivity());
        list.performItemClick(null, 1, 1);
        Intent quick = shadowOf(tools).getNextStartedActivity();
        assertEquals(EquickInternetActivity.class.getName(), quick.getComponent().getClassName());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDataEnabled(false);
        // Wi-Fi is off when the screen starts, and opening the screen turns it on.
        EquickInternetActivity internet = start(EquickInternetActivity.class, quick);
        assertTrue(wifi.isWifiEnabled());

        ((CompoundButton) internet.findViewById(R.id.wifi_switch)).setChecked(true);
        ((CompoundButton) internet.findViewById(R.id.wifi_switch)).setChecked(false);
        assertFalse(wifi.isWifiEnabled());
        CompoundButton data = (CompoundButton) internet.findViewById(R.id.internet_switch);
        data.setChecked(true);
        assertTrue(phone.isDataEnabled());
        // While data connects it stays on, and the switch can't be moved.
        shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTING);
        assertTrue(phone.isDataEnabled());
        assertFalse(data.isClickable());
        // When the connection drops, mobile data is turned off as well.
        shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
        assertFalse(phone.isDataEnabled());

        GridView sites = (GridView) internet.findViewById(R.id.gridView);
        // Site tile 1 opens its address with a view intent.
        sites.performItemClick(null, 1, 1);
        assertEquals("http://www.baidu.com/",
                shadowOf(internet).getNextStartedActivity().getData().toString());
    }

    @Test
    public void quickWifiConnectsToAStoredNetworkByPlaceOrName() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // SSIDs are written with quotes, as WifiConfiguration stores them.
        home.SSID = "\"home\"";
        int homeId = wifi.addNetwork(home);
        WifiConfiguration work = new WifiConfiguration();
        work.SSID = "\"work\"";
        int workId = wifi.addNetwork(work);
        WifiAdmin admin = new WifiAdmin(app);
        // The index form picks the stored network at that position, here the first one added.
        admin.connectConfiguration(0);
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // The name form compares against the quoted SSID and returns true when a stored network
        // matches.
        assertTrue(admin.connectConfiguration("\"work\""));
        assertEquals(workId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }
}
