/*
 * Exercises the dialer, call log, call details and missed-call alert screens under Robolectric,
 * seeding the call log provider with addCall and contacts and places through inherited helpers.
 * Screens start either from desktop tiles through tapDesktopTile or directly, and the intents they
 * start are read from activity or application shadows. Worker-thread loading is awaited with
 * idleUntil. The missed-call path is driven step by step: a phone state broadcast goes out,
 * phoneState picks the MissCallService start out of the started services, and alertAfterIdle runs
 * that service by hand until it opens MissCallAlert. Provider state is checked afterwards with
 * count, using raw call log selections.
 */
package com.android.MiEasyMode.EDial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ELauncher.TouchBase;
import com.android.MiEasyMode.MissCallAlert.MissCallAlert;
import com.android.MiEasyMode.MissCallAlert.MissCallService;
import com.android.MiEasyMode.MultiSimManager.SimManager;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DialTest extends ProgramTestBase {

    /** Lets them run out until done shows, for at most 10 s. */
    private static void idleUntil(BooleanSupplier done) {
        // Each round is one inherited idle() call and the loop ends early once done is true; a
        // timeout does not fail here, so callers assert again afterwards.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /** The desktop's tile at child index, tapped; returns what it starts. */
    private Intent tapDesktopTile(int index) {
        passFirstStart();
        HomeActivity home = start(HomeActivity.class, null);
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(index).performClick();
        // Returns null when the tapped tile starts nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void type(Activity pad, int... keys) {
        for (int key : keys) {
            // Presses each key view by id in order, so one, two, three types "123".
            pad.findViewById(key).performClick();
        }
    }

    /** A call minutesAgo minutes back; missed calls are new and unread. */
    private void addCall(String number, int type, int minutesAgo) {
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, number);
        call.put(Calls.TYPE, type);
        // The 60000L literal makes the product long before it is computed, so large minute counts
        // cannot overflow int; 30 minutes gives 1,800,000 ms back.
        call.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        // Missed calls go in with new = 1 and is_read = 0, the unread state the screens are
        // expected to clear; every other type goes in as already seen.
        call.put(Calls.NEW, type == Calls.MISSED_TYPE ? 1 : 0);
        call.put(Calls.IS_READ, type == Calls.MISSED_TYPE ? 0 : 1);
        app.getContentResolver().insert(Calls.CONTENT_URI, call);
    }

    private int count(String selection) {
        // The selection is a raw where clause over the call log; null counts every row.
        Cursor cursor = app.getContentResolver().query(Calls.CONTENT_URI, null, selection, null,
                null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Taps item 0 of the screen's option menu and answers its dialog with the button named. */
    private void optionAndAnswer(Activity screen, String button) {
        // Opening the menu shows the screen's own popup list; item 0 is expected to ask for
        // confirmation in a dialog.
        screen.onMenuOpened(0, null);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.common_list_menu)).performItemClick(null, 0, 0);
        // "yes" presses OK and any other text presses cancel; idling afterwards lets the resulting
        // delete and list refresh run.
        ShadowDialog.getLatestDialog().findViewById(button.equals("yes")
                ? R.id.dialog_button_ok : R.id.dialog_button_cancel).performClick();
        idle();
    }

    /** The phone state changes; returns the start of the missed-call query, if any. */
    private Intent phoneState(String state) {
        // Clears the started services first, so only services started in answer to this broadcast
        // are searched.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
        // Drains the started-service queue and returns the first MissCallService start, skipping
        // any other service.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(MissCallService.class.getName())) {
                return service;
            }
        }
        return null;
    }

    /** The call ends: the receiver starts the service, whose query shows the alert. */
    private MissCallAlert alertAfterIdle() {
        Intent service = phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // Robolectric does not run the started service by itself, so it is built from the captured
        // intent, created and given one start command.
        ServiceController<MissCallService> query =
                Robolectric.buildService(MissCallService.class, service).create().startCommand(0, 1);
        // Advances the main looper by one second of simulated time, so delayed work the service
        // posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent alert = null;
        // Polls at most 50 idle rounds for the alert activity the service starts.
        for (int i = 0; i < 50 && alert == null; i++) {
            idle();
            alert = shadowOf(app).getNextStartedActivity();
        }
        // Destroys the service before the alert screen is started from the captured intent.
        query.destroy();
        return start(MissCallAlert.class, alert);
    }

    /** The list of the dialog shown last. */
    private static ListView alertList() {
        // The dialog's list is the first child of its layout_content container.
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(R.id.layout_content)).getChildAt(0);
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    @Test
    public void dialPadTypesDeletesAddsAndCalls() {
        // Child 4 of the workspace is expected to be the dialer tile.
        Intent intent = tapDesktopTile(4);
        assertEquals(DialerMainActivity.class.getName(), intent.getComponent().getClassName());
        DialerMainActivity pad = start(DialerMainActivity.class, intent);
        EditText input = (EditText) pad.findViewById(R.id.input_box);
        View call = pad.findViewById(R.id.card_one_call_btn);
        assertEquals(View.GONE, pad.findViewById(R.id.card_two_call_btn).getVisibility());

        // With an empty input a call press starts nothing.
        call.performClick();
        assertNull(shadowOf(pad).getNextStartedActivity());

        Vibrator vibrator = (Vibrator) pad.getSystemService(Context.VIBRATOR_SERVICE);
        type(pad, R.id.one, R.id.two, R.id.three, R.id.star);
        // With vibration on, the four key presses leave this pattern on the vibrator shadow.
        assertArrayEquals(new long[] {100, 8, 16, 24}, shadowOf(vibrator).getPattern());
        // Turning SETTINGS_VIBRATE off in the desktop settings takes effect at the next key press,
        // which then does not vibrate.
        app.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE).edit()
                .putBoolean(LauncherApplication.SETTINGS_VIBRATE, false).commit();
        type(pad, R.id.pound);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals("123*#", input.getText().toString());
        // A delete press removes one character; a long press on delete clears the whole input.
        pad.findViewById(R.id.del_btn).performClick();
        assertEquals("123*", input.getText().toString());
        pad.findViewById(R.id.del_btn).performLongClick();
        assertEquals("", input.getText().toString());

        // A long press on zero types "+", so together with 86138 the input reads "+86138".
        pad.findViewById(R.id.zero).performLongClick();
        type(pad, R.id.eight, R.id.six, R.id.one, R.id.three, R.id.eight);
        assertEquals("+86138", input.getText().toString());
        // Add contact hands the input, prefix included, to ContactEditor as Key_number.
        pad.findViewById(R.id.add_contacts_btn).performClick();
        Intent save = shadowOf(pad).getNextStartedActivity();
        assertEquals("com.android.MiEasyMode.EContacts.ContactEditor",
                save.getComponent().getClassName());
        assertEquals("+86138", save.getStringExtra("Key_number"));
        // Calling drops the +86 prefix, giving tel:138, with an action starting with CALL, and
        // then clears the input.
        call.performClick();
        Intent dial = shadowOf(pad).getNextStartedActivity();
        assertTrue(dial.getAction().startsWith("android.intent.action.CALL"));
        assertEquals(Uri.parse("tel:138"), dial.getData());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void numberHandedInIsKeptOnceAndKeysWorkUnderAccessibility() {
        // Key_sms_number prefills the input when the pad starts.
        ActivityController<DialerMainActivity> controller = startController(
                DialerMainActivity.class, new Intent().putExtra("Key_sms_number", "10086"));
        DialerMainActivity pad = controller.get();
        EditText input = (EditText) pad.findViewById(R.id.input_box);
        assertEquals("10086", input.getText().toString());
        assertTrue(input.getTextSize() > 10);
        type(pad, R.id.one);
        // After pause and resume the number is not put in again, so the typed 1 stays after 10086.
        controller.pause().resume();
        assertEquals("100861", input.getText().toString());

        // With accessibility turned on, the key presses must still type.
        shadowOf((AccessibilityManager) pad.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabled(true);
        type(pad, R.id.two);
        assertEquals("1008612", input.getText().toString());
    }

    @Test
    public void twoReadySimsGiveTwoCallButtons() {
        twoReadySims();
        DialerMainActivity pad = start(DialerMainActivity.class, null);
        TextView second = (TextView) pad.findViewById(R.id.card_two_call_btn);
        assertEquals(View.VISIBLE, second.getVisibility());
        // With two SIMs the first button is labelled for SIM 1, and the second button dials with
        // slot 1 in the GEMINI_SIM_ID_KEY extra.
        assertEquals("Call with SIM 1",
                text(pad.getWindow().getDecorView(), R.id.card_one_call_btn).getText());
        type(pad, R.id.one, R.id.three, R.id.eight);
        second.performClick();
        assertEquals(1, shadowOf(pad).getNextStartedActivity()
                .getIntExtra(SimManager.GEMINI_SIM_ID_KEY, -1));

        addCall("13800001111", Calls.OUTGOING_TYPE, 10);
        CalllogActivity log = start(CalllogActivity.class, null);
        ListView list = (ListView) log.findViewById(R.id.list_view);
        // The log loads on another thread, so its adapter is polled until it holds the one call.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // With two SIMs a row tap opens a chooser dialog titled "Call" instead of dialing at once;
        // its item 1 dials with slot 1.
        list.getAdapter().getView(0, null, list).performClick();
        CommonDialog chooser = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call", text(chooser.getWindow().getDecorView(), R.id.dialog_title)
                .getText().toString());
        alertList().performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(log).getNextStartedActivity()
                .getIntExtra(SimManager.GEMINI_SIM_ID_KEY, -1));
    }

    @Test
    public void callLogShowsNewestCallPerNumberWithNamesAndMissedMarks() throws Exception {
        addContact("Alice", "13800001111");
        addPlace("020", "Guangzhou");
        // Alice has an outgoing call 30 minutes ago and a missed one 10 minutes ago; only her
        // newest call, the missed one, is expected as her row.
        addCall("13800001111", Calls.OUTGOING_TYPE, 30);
        addCall("02012345678", Calls.INCOMING_TYPE, 20);
        addCall("13800001111", Calls.MISSED_TYPE, 10);

        Intent intent = tapDesktopTile(5);
        assertEquals(CalllogActivity.class.getName(), intent.getComponent().getClassName());
        CalllogActivity log = start(CalllogActivity.class, intent);
        ListView list = (ListView) log.findViewById(R.id.list_view);
        // Waits for three results of separate background work: two rows, no unread missed call
        // left, and the place name filled in on row 1.
        idleUntil(() -> list.getAdapter().getCount() == 2
                && count("type = 3 AND (new = 1 OR is_read = 0)") == 0
                && text(list.getAdapter().getView(1, null, list), R.id.locator).getText()
                        .toString().equals("Guangzhou"));
        assertEquals(2, list.getAdapter().getCount());
        View alice = list.getAdapter().getView(0, null, list);
        assertEquals("Alice", text(alice, R.id.name).getText().toString());
        assertEquals("Missed", text(alice, R.id.type).getText().toString());
        // A missed call shows the name in red.
        assertEquals(Color.RED, text(alice, R.id.name).getCurrentTextColor());
        View other = list.getAdapter().getView(1, null, list);
        // With no matching contact the number itself stands as the name, and the 020 prefix is
        // located as Guangzhou.
        assertEquals("02012345678", text(other, R.id.name).getText().toString());
        assertEquals("Incoming", text(other, R.id.type).getText().toString());
        assertEquals("Guangzhou", text(other, R.id.locator).getText().toString());
        // Opening the log marks the missed calls seen: no row of type 3, the missed type, stays
        // new or unread.
        assertEquals(0, count("type = 3 AND (new = 1 OR is_read = 0)"));

        // Tapping a row dials its number, while the row's call_btn opens the details screen with
        // the number and place.
        alice.performClick();
        Intent dial = shadowOf(log).getNextStartedActivity();
        assertEquals(Uri.parse("tel:13800001111"), dial.getData());
        other.findViewById(R.id.call_btn).performClick();
        Intent details = shadowOf(log).getNextStartedActivity();
        assertEquals(CalllogInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("02012345678", details.getStringExtra("calllog_num"));
        assertEquals("Guangzhou", details.getStringExtra("calllog_locator"));
        // calllog_todial opens the dial pad, and the view with id 0 the contacts list.
        log.findViewById(R.id.calllog_todial).performClick();
        assertEquals(DialerMainActivity.class.getName(),
                shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        log.findViewById(0).performClick();
        assertEquals("com.android.MiEasyMode.EContacts.Contact",
                shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearingTheLogAsksFirst() {
        addCall("13800001111", Calls.OUTGOING_TYPE, 10);
        CalllogActivity log = start(CalllogActivity.class, null);
        ListView list = (ListView) log.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // Cancel keeps the call; yes deletes every call log row.
        optionAndAnswer(log, "cancel");
        assertEquals(1, count(null));
        optionAndAnswer(log, "yes");
        assertEquals(0, count(null));
        // Once cleared, the list is hidden and the no-data indicator shown.
        idleUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, log.findViewById(R.id.nodata_indicate).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void callLogEmptiedElsewhereShowsNoRows() {
        addCall("13800001111", Calls.OUTGOING_TYPE, 10);
        CalllogActivity log = start(CalllogActivity.class, null);
        ListView list = (ListView) log.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // Deleting in the provider directly, not through the screen, must still empty the list.
        app.getContentResolver().delete(Calls.CONTENT_URI, null, null);
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, log.findViewById(R.id.nodata_indicate).getVisibility());
    }

    @Test
    public void callDetailsCallMessageSaveAndDeleteTheirNumber() {
        addCall("02012345678", Calls.INCOMING_TYPE, 20);
        addCall("02012345678", Calls.MISSED_TYPE, 10);
        addCall("13800001111", Calls.OUTGOING_TYPE, 5);
        // Started with the bare number as its name and a place, as the call log row passes them.
        CalllogInfoActivity details = start(CalllogInfoActivity.class,
                new Intent().putExtra("calllog_name", "02012345678")
                        .putExtra("calllog_num", "02012345678")
                        .putExtra("calllog_locator", "Guangzhou"));
        assertEquals("02012345678", text(details.getWindow().getDecorView(), R.id.calllog_name).getText().toString());
        assertEquals("Guangzhou", text(details.getWindow().getDecorView(), R.id.calllog_locator).getText().toString());
        assertEquals("Call", text(details.getWindow().getDecorView(), R.id.btn_call).getText().toString());
        // With one SIM there is only one call button.
        assertEquals(View.GONE, details.findViewById(R.id.btn_call_card2).getVisibility());

        details.findViewById(R.id.btn_call).performClick();
        assertEquals(Uri.parse("tel:02012345678"),
                shadowOf(details).getNextStartedActivity().getData());
        details.findViewById(R.id.btn_send_sms).performClick();
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals("android.intent.action.SENDTO.ESMS", sms.getAction());
        assertEquals(Uri.parse("esmsto:02012345678"), sms.getData());
        details.findViewById(R.id.btn_save_contacts).performClick();
        Intent save = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, save.getAction());
        assertEquals("com.android.MiEasyMode.EContacts.ContactEditor",
                save.getComponent().getClassName());
        assertEquals("02012345678", save.getStringExtra("Key_number"));

        // Deleting from the details removes every row of this number, both the incoming and the
        // missed call, keeps the other number's row and closes the screen.
        optionAndAnswer(details, "yes");
        assertEquals(0, count("number = '02012345678'"));
        assertEquals(1, count(null));
        assertTrue(details.isFinishing());
    }

    @Test
    public void callDetailsOfAContactShowItsNameAndPhoto() throws Exception {
        long row = addContact("Alice", "13800001111");
        // addContact returns a data row id, so its raw contact id is looked up to write a display
        // photo.
        long id;
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.RAW_CONTACT_ID }, "_id=?",
                new String[] { String.valueOf(row) }, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Writes an 8 by 8 PNG as the raw contact's display photo through the contacts provider.
        try (OutputStream out = app.getContentResolver().openOutputStream(Uri.parse(
                "content://com.android.contacts/raw_contacts/" + id + "/display_photo"))) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The number is passed with +86 and separators, yet it must still match Alice stored as
        // 13800001111: her name replaces the number, the save button hides and the photo shows
        // with CENTER_CROP.
        CalllogInfoActivity details = start(CalllogInfoActivity.class,
                new Intent().putExtra("calllog_name", "13800001111")
                        .putExtra("calllog_num", "+86 138-0000-1111"));
        assertEquals("Alice", text(details.getWindow().getDecorView(), R.id.calllog_name).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.btn_save_contacts).getVisibility());
        assertEquals(ImageView.ScaleType.CENTER_CROP,
                ((ImageView) details.findViewById(R.id.img_contact_face)).getScaleType());
    }

    @Test
    public void missedCallAlertAfterTheCallEndsCallsBack() {
        addContact("Alice", "13800001111");
        // Alice has two missed calls and the other number one; the alert is expected to show two
        // rows, Alice at row 0.
        addCall("13800001111", Calls.MISSED_TYPE, 30);
        addCall("02012345678", Calls.MISSED_TYPE, 20);
        addCall("13800001111", Calls.MISSED_TYPE, 10);
        MissCallAlert alert = alertAfterIdle();
        ListView list = alertList();
        assertEquals(2, list.getAdapter().getCount());
        View alice = list.getAdapter().getView(0, null, list);
        assertEquals("Alice", text(alice, R.id.name).getText().toString());
        assertEquals("13800001111", text(alice, R.id.number).getText().toString());

        // Tapping a row calls back, marks every missed call no longer new and closes the alert.
        list.performItemClick(alice, 0, 0);
        assertEquals(Uri.parse("tel:13800001111"),
                shadowOf(alert).getNextStartedActivity().getData());
        assertEquals(0, count("new = 1"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void ignoringMarksMissedCallsReadAndOnlyAnEndedCallAlerts() {
        addCall("02012345678", Calls.MISSED_TYPE, 20);
        // A ringing phone starts no missed-call query.
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        MissCallAlert alert = alertAfterIdle();
        // The OK button ignores the calls: they stop being new, the alert closes and nothing is
        // dialed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(0, count("new = 1"));
        assertTrue(alert.isFinishing());
        assertNull(shadowOf(alert).getNextStartedActivity());

        // Registers another app's home activity with priority 100; after that, a call ending with
        // a new missed call is expected to start no MissCallService.
        ComponentName otherHome = new ComponentName("org.example.home", "org.example.home.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        home.setPriority(100);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(otherHome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(otherHome, home);
        addCall("02012345678", Calls.MISSED_TYPE, 5);
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
    }
}
