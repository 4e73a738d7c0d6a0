package com.android.MiEasyMode.EDial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;

import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ELauncher.TouchBase;
import com.android.MiEasyMode.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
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

    /** Lets the background queries and the main looper run out. */
    private static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The desktop's tile at child index, tapped; returns what it starts. */
    private Intent tapDesktopTile(int index) {
        HomeActivity home = start(HomeActivity.class, null);
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(index).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void type(Activity pad, int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
    }

    @Test
    public void dialPadTypesDeletesAndCalls() {
        Intent intent = tapDesktopTile(4);
        assertEquals(DialerMainActivity.class.getName(), intent.getComponent().getClassName());
        DialerMainActivity pad = start(DialerMainActivity.class, intent);
        EditText input = (EditText) pad.findViewById(R.id.input_box);
        View call = pad.findViewById(R.id.card_one_call_btn);
        assertEquals(View.GONE, pad.findViewById(R.id.card_two_call_btn).getVisibility());

        call.performClick();
        assertNull(shadowOf(pad).getNextStartedActivity());

        type(pad, R.id.one, R.id.two, R.id.three, R.id.star, R.id.pound);
        assertEquals("123*#", input.getText().toString());
        pad.findViewById(R.id.del_btn).performClick();
        assertEquals("123*", input.getText().toString());
        pad.findViewById(R.id.del_btn).performLongClick();
        assertEquals("", input.getText().toString());

        pad.findViewById(R.id.zero).performLongClick();
        type(pad, R.id.eight, R.id.six, R.id.one, R.id.three, R.id.eight);
        assertEquals("+86138", input.getText().toString());
        call.performClick();
        Intent dial = shadowOf(pad).getNextStartedActivity();
        assertEquals("android.intent.action.CALL_PRIVILEGED", dial.getAction());
        assertEquals(Uri.parse("tel:138"), dial.getData());
        assertEquals("", input.getText().toString());
    }
}
