/*
 * Drives the overlay of EasyModePhoneService as a device would. phone sets the TelephonyManager
 * call state, sends the matching broadcast, takes the service start the receiver issued, hands it
 * to one service instance kept for the whole test, and returns the overlay view found among the
 * window manager's views. Tests then wait for text filled in by the lookup thread, click the
 * card's buttons and check audio, tones, speech and broadcasts. Before each test a contact "Ann
 * Lee" with NUMBER is added; afterwards the service is destroyed.
 */
package com.android.MiEasyMode.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private static final String NUMBER = "5550100";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony =
            (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Created by the first broadcast and reused, so every later start command reaches the same
     * instance; startId counts deliveries 1, 2, 3 and so on.
     */
    private ServiceController<EasyModePhoneService> service;
    private int startId;

    @Before
    public void addCaller() {
        ProgramTestBase.addContact("Ann Lee", NUMBER);
    }

    @After
    public void destroy() {
        if (service != null) {
            service.destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the lookup thread's result shows. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checked before each round, for at most 500 rounds of a looper idle and a 10 ms sleep
        // (about 5 s); the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The phone's state changes and the phone says so in its broadcast. */
    private View phone(int state, String extraState, String number) {
        // Set before the broadcast so code that reads TelephonyManager while handling it sees a
        // state that matches the broadcast.
        shadowOf(telephony).setCallState(state, number);
        return broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** The receiver starts the overlay service, as the device would, with the broadcast. */
    private View broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        // getNextStartedService removes each intent it returns, so other services' starts are
        // consumed and skipped until this service's start is found.
        while (start.getComponent() == null || !start.getComponent().getClassName()
                .equals(EasyModePhoneService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // The receiver must pass the broadcast it got as the "trigger_intent" extra; only the
        // actions are compared.
        assertEquals(intent.getAction(),
                ((Intent) start.getParcelableExtra("trigger_intent")).getAction());
        if (service == null) {
            // create() does not deliver a start command, so onStartCommand is called by hand below
            // for every broadcast, including the first.
            service = Robolectric.buildService(EasyModePhoneService.class, start).create();
        }
        service.get().onStartCommand(start, 0, ++startId);
        idle();
        // The overlay is the first window view holding the card id; a test fails here if the
        // service added no such view.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.callCardEasyMode) != null) {
                return view;
            }
        }
        throw new AssertionError("no overlay");
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private static boolean shown(View overlay, int id) {
        return overlay.findViewById(id).isShown();
    }

    private void setIncallVoice(boolean on) {
        // commit, so the setting is written before the call that reads it.
        app.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE).edit()
                .putBoolean("Settings_Voice_Incall", on).commit();
    }

    private static void click(View overlay, int id) {
        overlay.findViewById(id).performClick();
        idle();
    }

    /** The number locator's place for the longest stored prefix shows over the ringing call. */
    @Test
    public void ringShowsCallerAndAcceptAnswers() throws Exception {
        // Both prefixes match NUMBER; "55501" is longer than "555", so the label should show
        // "Beijing", not "China Mobile".
        ProgramTestBase.addPlace("555", "China Mobile");
        ProgramTestBase.addPlace("55501", "Beijing");
        View overlay = phone(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> text(overlay, R.id.nameEasyMode).equals("Ann Lee"));
        assertEquals(NUMBER, text(overlay, R.id.phoneNumberEasyMode));
        waitFor(() -> text(overlay, R.id.callStateLabelEasyMode).equals("Beijing"));
        assertTrue(shown(overlay, R.id.incomingCallEndButton));
        assertFalse(shown(overlay, R.id.incall_bottom_buttons));

        click(overlay, R.id.incomingCallAcceptButton);
        // the answering thread broadcasts meanwhile: a copy is read, taken under the list's lock
        waitFor(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                // The key extra is read for every broadcast but used only after the action
                // matches, so broadcasts without a key event never reach getKeyCode.
                KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())
                        && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void inCallSpeakerKeypadAndEnd() throws Exception {
        // Ringing comes first so the off-hook broadcast finds a call already on the card, as on a
        // device.
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        View overlay = phone(TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        assertTrue(shown(overlay, R.id.incall_bottom_buttons));
        assertFalse(shown(overlay, R.id.incomingViewEasyMode));
        waitFor(() -> !shown(overlay, R.id.callStateLabelEasyMode));
        // Moving the looper clock one second should advance the elapsed timer from zero to "00:01"
        // in minutes and seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(overlay, R.id.elapsedTimeEasyMode));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        InCallButtonView speaker = overlay.findViewById(R.id.audioButtonEasyMode);
        click(overlay, R.id.audioButtonEasyMode);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(speaker.isChecked());
        // A second click turns the speaker off again, so the button toggles rather than only
        // switching on.
        click(overlay, R.id.audioButtonEasyMode);
        assertFalse(audio.isSpeakerphoneOn());

        click(overlay, R.id.dialpadButtonEasyMode);
        assertTrue(shown(overlay, R.id.five));
        // The "five" key should play the DTMF 5 tone; get(0) is the first tone recorded.
        click(overlay, R.id.five);
        assertEquals(ToneGenerator.TONE_DTMF_5,
                ShadowToneGenerator.getPlayedTones().get(0).type());
        click(overlay, R.id.dialpadButtonEasyMode);
        assertFalse(shown(overlay, R.id.five));
        // The keypad is opened once more before the call ends, so the checks below show that
        // ending a call closes it and unchecks its button.
        click(overlay, R.id.dialpadButtonEasyMode);

        click(overlay, R.id.endButtonEasyMode);
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        assertFalse(shown(overlay, R.id.five));
        assertTrue(shown(overlay, R.id.dim_effect_for_bottom_btn));
        // Three seconds after the idle broadcast the card is expected to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(((InCallButtonView) overlay.findViewById(R.id.dialpadButtonEasyMode))
                .isChecked());
    }

    @Test
    public void speaksCallerOnFirstRingOnly() throws Exception {
        setIncallVoice(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        View overlay = phone(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // The card shows the name only after the lookup thread has handed the engine over.
        waitFor(() -> text(overlay, R.id.nameEasyMode).equals("Ann Lee"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls onInit on its own, so it is called here; the text spoken
        // is the name followed directly by the number, "Ann Lee5550100".
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals("Ann Lee" + NUMBER, shadowOf(tts).getLastSpokenText());

        // A second ringing broadcast for the same call must not speak again: the spoken list stays
        // at one entry.
        phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> text(overlay, R.id.callStateLabelEasyMode).equals("Incoming call"));
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void disposeRightAfterInitSpeaksNothing() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        CallerInfoSpeecher speecher = new CallerInfoSpeecher(app);
        speecher.speechCallerInfo("Ann Lee");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // dispose comes between onInit and idle, so nothing still waiting on the main looper may
        // reach the engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speecher.dispose();
        idle();
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void noSpeechWhenSettingOff() throws Exception {
        setIncallVoice(false);
        View overlay = phone(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> text(overlay, R.id.callStateLabelEasyMode).equals("Incoming call"));
        // With the setting off, not even an engine instance is created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Without the phone app's service the keypad is hidden and Reject ends the card itself. */
    @Test
    public void withoutPhoneAppRejectDimsAndCloses() throws Exception {
        // Only the package entry is removed; the test then expects the keypad button GONE and
        // Reject to close the card without the phone app.
        shadowOf(app.getPackageManager()).removePackage("com.android.phone.easymode");
        View overlay = phone(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> text(overlay, R.id.nameEasyMode).equals("Ann Lee"));
        assertEquals(View.GONE, overlay.findViewById(R.id.dialpadButtonEasyMode).getVisibility());

        click(overlay, R.id.incomingCallEndButton);
        waitFor(() -> shown(overlay, R.id.dim_effect_for_bottom_btn));
        // the hang-up thread schedules the reset, 3 s on, just after it dims the buttons
        waitFor(() -> {
            // Each check moves the clock one more second, so the reset is caught within a few
            // rounds of being scheduled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return overlay.getVisibility() == View.GONE;
        });
    }

    /**
     * This host's phone has no SIM: an outgoing call shows only for an emergency number. Once
     * off-hook it shows the number dialled, not the caller of the call before.
     */
    @Test
    public void outgoingCallWithoutSimShownOnlyForEmergency() throws Exception {
        View overlay = phone(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> text(overlay, R.id.nameEasyMode).equals("Ann Lee"));
        // Going idle with an empty number and waiting three seconds resets the card before the
        // outgoing calls are tried.
        phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        // An ordinary number leaves the card hidden, since this device has no SIM.
        assertEquals(View.GONE, overlay.getVisibility());

        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "112"));
        assertTrue(shown(overlay, R.id.incall_bottom_buttons));
        waitFor(() -> text(overlay, R.id.phoneNumberEasyMode).equals("112"));
        // Off-hook arrives with an empty number; about 500 ms of idling and sleeping lets any
        // lookup finish before the number is checked again.
        phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "");
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("112", text(overlay, R.id.phoneNumberEasyMode));
    }
}
