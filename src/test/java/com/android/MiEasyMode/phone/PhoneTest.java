package com.android.MiEasyMode.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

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
    private ServiceController<EasyModePhoneService> service;
    private int startId;

    @Before
    public void addCaller() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ContentValues account = new ContentValues();
        account.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        long raw = ContentUris.parseId(app.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, account));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Ann Lee");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, NUMBER);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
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
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The phone's state changes and the phone says so in its broadcast. */
    private View phone(int state, String extraState, String number) {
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
        while (start.getComponent() == null || !start.getComponent().getClassName()
                .equals(EasyModePhoneService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(intent.getAction(),
                ((Intent) start.getParcelableExtra("trigger_intent")).getAction());
        if (service == null) {
            service = Robolectric.buildService(EasyModePhoneService.class, start).create();
        }
        service.get().onStartCommand(start, 0, ++startId);
        idle();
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

    @Test
    public void ringShowsCallerAndAcceptAnswers() throws Exception {
        View overlay = phone(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        waitFor(() -> text(overlay, R.id.nameEasyMode).equals("Ann Lee"));
        assertEquals(NUMBER, text(overlay, R.id.phoneNumberEasyMode));
        assertTrue(shown(overlay, R.id.incomingCallAcceptButton));
        assertTrue(shown(overlay, R.id.incomingCallEndButton));
        assertFalse(shown(overlay, R.id.incall_bottom_buttons));
    }
}
