package com.android.MiEasyMode.ESettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PKG = "com.android.MiEasyMode";

    private final LauncherApplication app =
            (LauncherApplication) RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroy() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE);
    }

    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static CompoundButton box(Activity screen, int row) {
        return (CompoundButton) screen.findViewById(row).findViewById(R.id.checkbox);
    }

    private void pastFirstStart() {
        settings().edit().putBoolean("accept_permissions", true).putBoolean("first_time", false)
                .commit();
    }

    @Test
    public void firstStartShowsConsentThenGuideThenNothing() {
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(EPermissionsActivity.class.getName(), nextStarted(home));

        // Reject leaves the consent open for the next time.
        EPermissionsActivity consent = start(EPermissionsActivity.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(settings().getBoolean("accept_permissions", true));

        consent = start(EPermissionsActivity.class, null);
        dialog = ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.alwaysHideBtn)).setChecked(true);
        dialog.findViewById(R.id.dialog_button_cancel).performClick();
        assertTrue(settings().getBoolean("accept_permissions", false));
        assertTrue(settings().getBoolean("always_hide_permissions", false));
        assertEquals(HomeActivity.class.getName(), nextStarted(consent));

        home = start(HomeActivity.class, null);
        assertEquals(Help.class.getName(), nextStarted(home));

        // Back out of the guide: the consent is taken back, but "always hide" keeps it away.
        ActivityController<Help> back = Robolectric.buildActivity(Help.class).setup();
        back.get().onBackPressed();
        back.pause().stop().destroy();
        assertFalse(settings().getBoolean("accept_permissions", true));

        Help help = start(Help.class, null);
        help.findViewById(R.id.button31).performClick();
        assertFalse(settings().getBoolean("first_time", true));
        assertEquals(HomeActivity.class.getName(), nextStarted(help));
        assertTrue(help.isFinishing());

        shadowOf(help).clearNextStartedActivities();
        home = start(HomeActivity.class, null);
        assertNull(nextStarted(home));
    }

    @Test
    public void desktopMenuOpensDesktopSettings() {
        pastFirstStart();
        HomeActivity home = start(HomeActivity.class, null);
        assertTrue(shadowOf(home).clickMenuItem(android.view.Menu.FIRST));
        assertEquals(PKG + ".ESettings.DesktopSettings", nextStarted(home));
    }

    @Test
    public void fontSizeChangesTheThemeOtherScreensTake() {
        About before = start(About.class, null);
        float normal = ((TextView) before.findViewById(R.id.about_version)).getTextSize();

        DesktopSettingsCommon common = start(DesktopSettingsCommon.class, null);
        common.findViewById(R.id.font_setting).performClick();
        Dialog fonts = ShadowDialog.getLatestDialog();
        assertTrue(fonts.isShowing());
        CompoundButton big = (CompoundButton) fonts.findViewById(R.id.font_size_big)
                .findViewById(R.id.radio_button_view);
        big.setChecked(true);
        assertEquals("BIG", settings().getString("Settings_Font", null));
        assertFalse(((CompoundButton) fonts.findViewById(R.id.font_size_mediun)
                .findViewById(R.id.radio_button_view)).isChecked());
        assertTrue(common.isFinishing());
        assertEquals(DesktopSettingsCommon.class.getName(), nextStarted(common));
        assertEquals(R.style.em_theme_large, app.getMyTheme());

        About after = start(About.class, null);
        assertTrue(((TextView) after.findViewById(R.id.about_version)).getTextSize() > normal);
    }

    @Test
    public void commonSettingsSetRingtonesAndOpenTheirScreens() {
        DesktopSettingsCommon common = start(DesktopSettingsCommon.class, null);
        // Without the weather app its row is hidden; this launcher is the default home here, so
        // the row that makes it one is hidden too.
        assertEquals(View.GONE, common.findViewById(R.id.show_wether).getVisibility());
        assertEquals(View.GONE, common.findViewById(R.id.lock_us).getVisibility());

        common.findViewById(R.id.ringtone_settings).performClick();
        Intent picker = shadowOf(common).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(common).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE));

        common.findViewById(R.id.noticetone_settings).performClick();
        picker = shadowOf(common).getNextStartedActivityForResult().intent;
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
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                shadowOf(common).getNextStartedActivity().getAction());
    }

    @Test
    public void voiceSwitchesReachWhatTheDialerAndInCallScreenRead() {
        DesktopSettingsVoice voice = start(DesktopSettingsVoice.class, null);
        // The dialer's digits are read out in Chinese only.
        assertEquals(View.GONE, voice.findViewById(R.id.voice_dialer).getVisibility());
        assertTrue(box(voice, R.id.voice_in_call).isChecked());

        box(voice, R.id.voice_in_call).setChecked(false);
        box(voice, R.id.voice_clock).setChecked(false);
        assertFalse(app.getIncallVoiceSwitch());
        assertFalse(app.getClockVoiceSwitch());
        assertTrue(app.getDialerVoiceSwitch());

        DesktopSettingsVoice again = start(DesktopSettingsVoice.class, null);
        assertFalse(box(again, R.id.voice_in_call).isChecked());
        assertTrue(box(again, R.id.voice_dialer).isChecked());
    }

    @Test
    public void aboutShowsTheVersionAndAsksTheUpdaterOnlyOnline() {
        About about = start(About.class, null);
        assertEquals("Version: 1.0", text(about.getWindow().getDecorView(), R.id.about_version));
        Button update = (Button) about.findViewById(R.id.about_update);
        assertEquals(View.VISIBLE, update.getVisibility());

        shadowOf(app).clearStartedServices();
        update.performClick();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.talletia.AliveUpdate.AliveUpdateService.checkUpdate", check.getAction());
        assertEquals(PKG, check.getStringExtra("packageName"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        update.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareBySmsHandsTheMessageToTheComposer() {
        EShare share = start(EShare.class, null);
        GridView grid = (GridView) share.findViewById(R.id.gridview);
        // Without WeChat, Weibo or Yixin only the five fixed tiles show.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, 3, 3);
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals("vnd.android-dir/EMMS-ESMS", sms.getType());
        assertEquals(share.getString(R.string.share_info) + "http://download.example/Mi-EasyMode.apk",
                sms.getStringExtra("sms_body"));

        grid.performItemClick(null, 1, 1);
        assertEquals(EQRCodeShow.class.getName(), nextStarted(share));
    }

    @Test
    public void shareByWeChatHandsTheMessageToTheSdk() {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, filter);

        EShare share = start(EShare.class, null);
        GridView grid = (GridView) share.findViewById(R.id.gridview);
        assertEquals(7, grid.getAdapter().getCount());
        grid.performItemClick(null, 6, 6);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.android.MiEasyMode",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, sent.getIntExtra("scene", -1));
        assertTrue(sent.getByteArrayExtra("thumbData").length > 0);
    }
}
