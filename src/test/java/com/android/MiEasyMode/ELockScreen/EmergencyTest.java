/*
 * Robolectric tests for the SOS feature: entry points on the desktop and lock view, the countdown
 * and alarm screens, and the settings screens that store the call number, SMS contacts, SMS text
 * and master switch. Each test starts from cleared emergency settings with the master switch on,
 * the shared alarm stopped and the shadow SMS records empty; the alarm is stopped again afterwards
 * because MainActivity holds it across tests. Settings are written through emergencyNumberUtil
 * before screens start, and timed steps such as the countdown and delayed messages run by
 * advancing the main looper's clock. Helpers fetch the lock view, tap bottom-bar items and return
 * a contact-picker result.
 */
package com.android.MiEasyMode.ELockScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest extends ProgramTestBase {
    /**
     * Reads and writes the emergency settings, both to set up cases and to check what screens
     * stored.
     */
    private emergencyNumberUtil util;

    @Before
    public void clearSettings() {
        // Clearing happens before passFirstStart, so the first-start step runs on an empty
        // settings file.
        app.getSharedPreferences("LOCK_EMERGENCY_PEFERENCE", Context.MODE_PRIVATE).edit().clear()
                .commit();
        passFirstStart();
        util = new emergencyNumberUtil(app);
        util.setEmergencySwitch(true);
        // The alarm is reached through a static getter, so one left playing by an earlier test
        // would break the isAlarmOn checks.
        MainActivity.getEmergencyAlarm().stopAlarm();
        // getLastSent keeps only the newest message, so both kinds are reset to avoid seeing an
        // earlier test's text.
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultipartTextMessageParams();
    }

    @After
    public void stopAlarm() {
        MainActivity.getEmergencyAlarm().stopAlarm();
    }

    private static void idleFor(int seconds) {
        // Moves the paused main looper's clock forward, running any delayed work due within that
        // many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * item is looked up as a view id inside the bottom bar, not as a child index.
     */
    private static void tapBottom(Activity screen, int item) {
        ((ViewGroup) screen.findViewById(R.id.common_bottombar)).findViewById(item).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The lock view laid over the screen when it goes off. */
    private View lockView() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The receiver's work is run before the windows are read; the newest added window is taken
        // to be the lock view.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        return views.get(views.size() - 1);
    }

    /** Hands the contacts picker's answer back to a screen that asked for it. */
    private static void pick(Activity screen, long dataId, String name, String number) {
        // Checks the screen asked ContactSearch to pick, then answers RESULT_OK with the data id,
        // name and number extras.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals("com.android.MiEasyMode.EContacts.ContactSearch",
                request.getComponent().getClassName());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("Key_id", dataId).putExtra("name", name).putExtra("number", number));
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void sosFromTheDesktopCountsDownThenCallsAndTextsWithTheLocation() {
        // Call number 5551234 with calling on; SMS slots 0 and 2 are filled, slot 1 left empty,
        // with custom text and location on.
        util.saveFirstEmergencyNum("5551234");
        util.setCallItem(1);
        util.saveNumbers(0, "Ann\n(5550001)");
        util.saveNumbers(2, "5550003");
        util.setSmsItem(1);
        util.setSmsContext("Help me ");
        util.setSmsLocation(true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(120.25);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager location =
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.simulateLocation(fix);

        HomeActivity home = start(HomeActivity.class, null);
        home.findViewById(R.id.launcher_sos).performClick();
        Intent sos = shadowOf(home).getNextStartedActivity();
        assertEquals(EmergencyCallActivity.class.getName(), sos.getComponent().getClassName());
        assertTrue(MainActivity.getEmergencyAlarm().isAlarmOn());

        EmergencyCallActivity countdown = start(EmergencyCallActivity.class, sos);
        // The countdown starts at 11 s; nothing is dialled after 10 seconds and the call starts at
        // second 11, stopping the alarm and finishing the screen.
        assertEquals("11 s", text(countdown.getWindow().getDecorView(), R.id.time));
        idleFor(10);
        assertNull(shadowOf(countdown).getNextStartedActivity());
        idleFor(1);
        Intent call = shadowOf(countdown).getNextStartedActivity();
        assertEquals(Uri.parse("tel:5551234"), call.getData());
        assertFalse(MainActivity.getEmergencyAlarm().isAlarmOn());
        assertTrue(countdown.isFinishing());

        // The text goes out 12 seconds later; since only the newest message is kept, this checks
        // slot 2, which is sent after slot 0.
        idleFor(12);
        ShadowSmsManager.TextMultipartParams text = sms().getLastSentMultipartTextMessageParams();
        assertEquals("5550003", text.getDestinationAddress());
        // The location text carries the fix as latitude,longitude, 31.5,120.25, after the user's
        // own text.
        assertTrue(String.join("", text.getParts()).startsWith(
                "Help me http://api.map.baidu.com/marker?location=31.5,120.25&"));
        // No location listener may remain once the message is sent.
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sosFromTheLockViewTextsTheOwnMessageWithoutLocationWhenItIsOff() {
        // The stored name contains its own parentheses, yet the number is taken from the
        // parenthesised second line, 5550001.
        util.saveNumbers(0, "Mum (cell)\n(5550001)");
        util.setSmsItem(1);
        View lock = lockView();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_sos).getVisibility());
        lock.findViewById(R.id.lock_sos).performClick();
        // The lock view is no activity, so its start is read from the application's shadow.
        Intent sos = shadowOf(app).getNextStartedActivity();
        assertEquals(EmergencyCallActivity.class.getName(), sos.getComponent().getClassName());

        EmergencyCallActivity countdown = start(EmergencyCallActivity.class, sos);
        // With no call number stored, 23 seconds pass without any call, and a plain single-part
        // text with the default message is sent because location is off.
        idleFor(23);
        assertNull(shadowOf(countdown).getNextStartedActivity());
        ShadowSmsManager.TextSmsParams text = sms().getLastSentTextMessageParams();
        assertEquals("5550001", text.getDestinationAddress());
        assertEquals(app.getString(R.string.lock_emegency_helper_sms), text.getText());
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void countdownSilencesTheAlarmOrCancelsTheSos() {
        util.saveFirstEmergencyNum("5551234");
        util.setCallItem(1);
        MainActivity.getEmergencyAlarm().playAlarm();
        EmergencyCallActivity countdown = start(EmergencyCallActivity.class, null);
        // Bottom item 1 only silences the alarm and leaves the countdown running.
        tapBottom(countdown, 1);
        assertFalse(MainActivity.getEmergencyAlarm().isAlarmOn());
        assertFalse(countdown.isFinishing());
        tapBottom(countdown, 0);
        assertTrue(countdown.isFinishing());
        // Destroying the first started controller proves the pending call and location work are
        // dropped, not just paused, when the SOS is cancelled.
        started.remove(0).pause().stop().destroy();
        idleFor(30);
        assertNull(shadowOf(countdown).getNextStartedActivity());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void alarmScreenTurnsTheAlarmOffAndOnAndCancels() {
        // With default settings, lock-screen SOS opens the alarm screen and starts the alarm.
        lockView().findViewById(R.id.lock_sos).performClick();
        Intent sos = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), sos.getComponent().getClassName());
        assertTrue(MainActivity.getEmergencyAlarm().isAlarmOn());

        AlarmActivity alarm = start(AlarmActivity.class, sos);
        View on = alarm.findViewById(R.id.emergencyAlarmOn);
        View off = alarm.findViewById(R.id.emergencyAlarmOff);
        assertEquals(View.VISIBLE, on.getVisibility());
        // Each alarm button hides itself and shows the other, toggling the alarm each time.
        on.performClick();
        assertFalse(MainActivity.getEmergencyAlarm().isAlarmOn());
        assertEquals(View.VISIBLE, off.getVisibility());
        assertEquals(View.GONE, on.getVisibility());
        off.performClick();
        assertTrue(MainActivity.getEmergencyAlarm().isAlarmOn());
        // Cancel stops the alarm even while it is on, and closes the screen.
        alarm.findViewById(R.id.emergencyCancel).performClick();
        assertFalse(MainActivity.getEmergencyAlarm().isAlarmOn());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void sosEntriesAreThereOnlyWhileTheMasterSwitchIsOn() {
        // With the switch off, both SOS buttons are hidden and startEmergency starts nothing and
        // plays no alarm.
        util.setEmergencySwitch(false);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals(View.GONE, home.findViewById(R.id.launcher_sos).getVisibility());
        View lock = lockView();
        assertEquals(View.GONE, lock.findViewById(R.id.lock_sos).getVisibility());
        // Removes the lock window before the switch is turned back on.
        lock.findViewById(R.id.lock_unlock).performLongClick();
        MainActivity.startEmergency(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MainActivity.getEmergencyAlarm().isAlarmOn());

        util.setEmergencySwitch(true);
        // Visibility is read again on resume, so pausing and resuming home picks up the switch
        // being on.
        started.get(0).pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.launcher_sos).getVisibility());
    }

    @Test
    public void callNumberIsTypedOrPickedAndShownAgain() {
        EmergencySecondSettings hub = start(EmergencySecondSettings.class, null);
        assertEquals(app.getString(R.string.lock_set_call),
                text(hub.getWindow().getDecorView(), R.id.setEmergencyCallView));
        hub.findViewById(R.id.emergencyCallSwitch).performClick();
        // With no number stored, the call switch is expected to be unchecked again one second
        // after the click.
        idleFor(1);
        assertFalse(((CompoundButton) hub.findViewById(R.id.emergencyCallSwitch)).isChecked());
        hub.findViewById(R.id.setEmergencyCall).performClick();
        Intent edit = shadowOf(hub).getNextStartedActivity();

        EmergencyCallContactSetting screen = start(EmergencyCallContactSetting.class, edit);
        ((TextView) screen.findViewById(R.id.input_num)).setText("5551234");
        // Bottom item 1 saves the typed number, turns calling on and returns to the hub with
        // CLEAR_TOP.
        tapBottom(screen, 1);
        assertEquals("5551234", util.getFirstEmergencyNum());
        assertEquals(1, util.getCallItem());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(EmergencySecondSettings.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The hub reloads on resume, showing "Set:" with the number on the next line and the
        // switch on.
        started.get(0).pause().resume();
        assertEquals("Set:\n5551234", text(hub.getWindow().getDecorView(), R.id.setEmergencyCallView));
        assertTrue(((CompoundButton) hub.findViewById(R.id.emergencyCallSwitch)).isChecked());

        screen = start(EmergencyCallContactSetting.class, edit);
        assertEquals("5551234", text(screen.getWindow().getDecorView(), R.id.contacts_num));
        // With a number stored, the screen shows it in place of the input box.
        assertEquals(View.GONE, screen.findViewById(R.id.input_num).getVisibility());
        screen.findViewById(R.id.delete_contact).performClick();
        // Delete empties the stored number, and the hub's switch is off on its next resume.
        assertEquals("", util.getFirstEmergencyNum());
        started.get(0).pause().resume();
        assertFalse(((CompoundButton) hub.findViewById(R.id.emergencyCallSwitch)).isChecked());
        screen.findViewById(R.id.contacts_button).performClick();
        // addContact returns the data id handed to the picker; name and number are both stored and
        // shown as name over parenthesised number.
        pick(screen, addContact("Ann", "5550001"), "Ann", "5550001");
        assertEquals("Ann\n(5550001)", text(screen.getWindow().getDecorView(), R.id.contacts_num));
        assertEquals("Ann", util.getFirstEmergencyName());
        assertEquals("5550001", util.getFirstEmergencyNum());
    }

    @Test
    public void upToFiveSmsContactsArePickedOrTypedAndShownAgain() {
        long ann = addContact("Ann", "5550002");
        EmergencySmsContactsSetting screen = start(EmergencySmsContactsSetting.class, null);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.sms_contacts);
        ((TextView) rows.getChildAt(0).findViewById(R.id.input_num)).setText("5550001");
        View add = screen.findViewById(R.id.addContact);
        add.performClick();
        rows.getChildAt(1).findViewById(R.id.contacts_button).performClick();
        pick(screen, ann, "Ann", "5550002");
        assertEquals("Ann\n(5550002)", text(rows.getChildAt(1), R.id.contacts_num));
        add.performClick();
        add.performClick();
        add.performClick();
        // Four adds after the first row reach the cap of five rows, and the add button is then
        // hidden.
        assertEquals(5, rows.getChildCount());
        assertEquals(View.GONE, add.getVisibility());
        tapBottom(screen, 1);
        assertEquals("5550001", util.getNumbers(0));
        assertEquals("Ann\n(5550002)", util.getNumbers(1));
        // Blank rows are not stored, so slot 2 stays empty after saving.
        assertFalse(util.hasContacts(2));
        assertEquals(1, util.getSmsItem());

        screen = start(EmergencySmsContactsSetting.class, null);
        rows = (ViewGroup) screen.findViewById(R.id.sms_contacts);
        // Reopening builds one row per stored entry, two here.
        assertEquals(2, rows.getChildCount());
        assertEquals("Ann\n(5550002)", text(rows.getChildAt(1), R.id.contacts_num));
        EmergencySecondSettings hub = start(EmergencySecondSettings.class, null);
        // The hub lists every stored entry after "Set:", each on its own lines.
        assertEquals("Set:\n5550001\nAnn\n(5550002)",
                text(hub.getWindow().getDecorView(), R.id.setEmergencySmsContactsView));
    }

    @Test
    public void smsContactPickedWhileTheScreenWasRecreatedIsShown() {
        util.saveNumbers(0, "5550001");
        long ann = addContact("Ann", "5550002");
        ActivityController<EmergencySmsContactsSetting> controller =
                startController(EmergencySmsContactsSetting.class, null);
        controller.get().findViewById(R.id.addContact).performClick();
        ViewGroup rows = (ViewGroup) controller.get().findViewById(R.id.sms_contacts);
        rows.getChildAt(1).findViewById(R.id.contacts_button).performClick();
        // Recreating after the picker opened checks that the new instance still knows which row
        // asked.
        controller.recreate();
        // Only Key_id is passed with request code 100, so the name and number shown must be looked
        // up from the data id.
        shadowOf(controller.get()).callOnActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra("Key_id", ann));
        rows = (ViewGroup) controller.get().findViewById(R.id.sms_contacts);
        assertEquals("Ann\n(5550002)", text(rows.getChildAt(1), R.id.contacts_num));
    }

    @Test
    public void typedNameCompletesToTheContactsNumber() {
        addContact("Ann", "5550002");
        EmergencyCallContactSetting screen = start(EmergencyCallContactSetting.class, null);
        EmergencyRecipientsEditor editor =
                (EmergencyRecipientsEditor) screen.findViewById(R.id.input_num);
        // The window must have focus, and the editor too, before typing starts filtering.
        started.get(0).windowFocusChanged(true);
        editor.requestFocus();
        editor.getText().insert(0, "An");
        // Filtering runs off the main thread, so this polls up to 2000 times, 10 ms apart, idling
        // the looper until suggestions arrive.
        for (int i = 0; i < 2000 && editor.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        editor.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        editor.setListSelection(0);
        // Completion replaces the typed "An" with Ann's number alone.
        editor.performCompletion();
        assertEquals("5550002", editor.getText().toString());
        // A second entry's first letter alone is too short to look up; the first entry is no
        // part of it.
        editor.append(",A");
        editor.setSelection(editor.length());
        assertFalse(editor.enoughToFilter());
    }

    @Test
    public void smsTextIsStoredAndShownAgain() {
        EditSmsContext screen = start(EditSmsContext.class, null);
        TextView input = (TextView) screen.findViewById(R.id.input_sms);
        assertEquals(app.getString(R.string.lock_emegency_helper_sms), input.getText().toString());
        input.setText("Come quickly");
        // Bottom item 0 discards the edit, so the stored text stays "".
        tapBottom(screen, 0);
        assertEquals("", util.getSmsContext());
        screen = start(EditSmsContext.class, null);
        ((TextView) screen.findViewById(R.id.input_sms)).setText("Come quickly");
        // Bottom item 1 stores the text, which the next screen shows again.
        tapBottom(screen, 1);
        assertEquals("Come quickly", util.getSmsContext());
        screen = start(EditSmsContext.class, null);
        assertEquals("Come quickly", text(screen.getWindow().getDecorView(), R.id.input_sms));
    }

    @Test
    public void hubKeepsTheMasterSwitchAsStoredAndClearsTheItemsWhenTurnedOff() {
        util.saveFirstEmergencyNum("5551234");
        util.setCallItem(1);
        util.setEmergencySwitch(false);
        // Opening the hub must not rewrite the stored switch or items.
        EmergencySecondSettings hub = start(EmergencySecondSettings.class, null);
        assertFalse(util.getEmergencySwitch());
        assertEquals(1, util.getCallItem());

        hub.findViewById(R.id.emergencyHelperSwitch).performClick();
        assertTrue(util.getEmergencySwitch());
        hub.findViewById(R.id.emergencyHelperSwitch).performClick();
        assertFalse(util.getEmergencySwitch());
        // Turning the master switch off sets the call item to 0.
        assertEquals(0, util.getCallItem());
        hub.findViewById(R.id.emergencySmsSwitch).performClick();
        // The SMS switch is checked one second after its click; with no SMS contacts stored it
        // leaves the SMS item at 0.
        idleFor(1);
        assertEquals(0, util.getSmsItem());
        hub.findViewById(R.id.emergencyLocationSwitch).performClick();
        assertTrue(util.getSmsLocation());
    }

    @Test
    public void helperThenOldWizardSetTheNumberAndTheItems() {
        EmergencyHelper helper = start(EmergencyHelper.class, null);
        // Bottom item 0 leads to the settings hub and sets the first-time value to 0.
        tapBottom(helper, 0);
        assertEquals(EmergencySecondSettings.class.getName(),
                shadowOf(helper).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, emergencyNumberUtil.getFirstTime());

        EmergencySettings overview = start(EmergencySettings.class, null);
        // With nothing set, the old overview shows the alarm row and hides the call row.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.setEmergencyAlarm).getVisibility());
        assertEquals(View.GONE, overview.findViewById(R.id.setEmergencyCall).getVisibility());
        tapBottom(overview, 0);
        Intent reset = shadowOf(overview).getNextStartedActivity();
        SetEmergencyContacts contacts = start(SetEmergencyContacts.class, reset);
        ((TextView) contacts.findViewById(R.id.input_num)).setText("5551234");
        tapBottom(contacts, 1);
        assertEquals("5551234", util.getFirstEmergencyNum());
        Intent next = shadowOf(contacts).getNextStartedActivity();

        setEmergencyItem items = start(setEmergencyItem.class, next);
        // Calling can be chosen because a number is now stored; SMS cannot, having no contacts.
        assertTrue(items.findViewById(R.id.callCheckBox).isEnabled());
        assertFalse(items.findViewById(R.id.smsCheckBox).isEnabled());
        items.findViewById(R.id.callCheckBox).performClick();
        assertEquals(1, util.getCallItem());
        items.findViewById(R.id.sosCheckBox).performClick();
        // The SOS box click sets the alarm item to 0.
        assertEquals(0, util.getAlarmItem());
        util.setEmergencySwitch(false);
        // Finish turns the master switch back on even though it was off.
        items.findViewById(R.id.finish).performClick();
        assertTrue(util.getEmergencySwitch());
        assertTrue(items.isFinishing());

        overview = start(EmergencySettings.class, null);
        // Now the call row shows and the alarm row is hidden.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.setEmergencyCall).getVisibility());
        assertEquals(View.GONE, overview.findViewById(R.id.setEmergencyAlarm).getVisibility());
    }
}
