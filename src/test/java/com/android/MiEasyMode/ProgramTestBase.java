/*
 * Shared base for Robolectric screen tests. It holds the running application cast to
 * LauncherApplication and records every ActivityController started through startController, so the
 * @After method can take each one through pause, stop and destroy. Its helpers set desktop
 * preferences, make a two-SIM device, drain the main looper, insert contact and number-locator
 * rows through the content resolver and search a view tree. All of them act on the same
 * application instance the program uses, so a test calls them before starting the screen they
 * should affect.
 */
package com.android.MiEasyMode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.phone.QueryNumberLocatorFactory;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests share: the running program, the screens a test starts (ended after it),
 * the first start passed, waiting on background work, and contacts put into the contacts
 * stand-in.
 */
public abstract class ProgramTestBase {
    /**
     * Resolved when the test instance is built; if the running application is not a
     * LauncherApplication the cast throws and the test fails before it starts.
     */
    protected final LauncherApplication app =
            (LauncherApplication) RuntimeEnvironment.getApplication();
    /**
     * Kept in start order; a fresh list per test instance, so endScreens only ends this test's
     * screens.
     */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    /** Ends every screen started, as the static modes of the app lists live on between tests. */
    @After
    public void endScreens() {
        for (ActivityController<?> controller : started) {
            // The calls follow lifecycle order; each controller was brought to resumed by setup(),
            // so pause is the valid next step.
            controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> ActivityController<T> startController(Class<T> cls,
            Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // resumed and its window attached.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        return controller;
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return startController(cls, intent).get();
    }

    /** The user is past the first start (consent and guide; ESettings/SettingsTest). */
    protected void passFirstStart() {
        // commit writes synchronously before returning, so a screen started on the next line
        // already reads accept_permissions true and first_time false.
        app.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE).edit()
                .putBoolean("accept_permissions", true).putBoolean("first_time", false).commit();
    }

    /** The device with two active modems, a ready SIM in each slot: subscriptions 1 and 2. */
    protected void twoReadySims() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setActiveModemCount(2);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        // Slot 0 maps to subscription id 1 and slot 1 to id 2, matching the ready SIM states set
        // above.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
                        .buildSubscriptionInfo());
    }

    /** Lets background work and the main looper run out. */
    protected static void idle() {
        // Thirty rounds: each runs every message due on the main looper, then sleeps 10 ms so
        // background threads can post more, at least 300 ms in all; anything posted after the last
        // round is left unrun.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the loop go on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Puts a contact with one number into the contacts stand-in, as the phone's contacts app
     * does; returns its phone row's id.
     */
    public static long addContact(String name, String number) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        // A null account name leaves the raw contact outside any account.
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        // Three inserts: the raw contact, then a name row and a phone row that both point to its
        // id; the id returned is the phone row's, not the raw contact's.
        long raw = ContentUris.parseId(
                resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        return ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, values));
    }

    /** Puts a number prefix and its place into the number-locator stand-in. */
    public static void addPlace(String prefix, String city) {
        ContentValues values = new ContentValues();
        values.put("number", prefix);
        // The city name is stored as UTF-8 bytes, so the column holds a blob rather than text; the
        // prefix is stored as given.
        values.put("cityname", city.getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(QueryNumberLocatorFactory.QUERY_URI, values);
    }

    /** The first ListView in a view's tree, or null. */
    public static ListView findList(View view) {
        // Depth-first and pre-order: the view itself is checked first, then each child in index
        // order, so the first list in that order wins and an empty tree gives null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
