package com.android.MiEasyMode.ESMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.ui.ConversationList;
import com.android.MiEasyMode.ESMS.ui.ConversationListItem;
import com.android.MiEasyMode.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final LauncherApplication app =
            (LauncherApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void freshCaches() {
        Contact.init(app);
        Conversation.init(app);
    }

    @After
    public void destroy() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Lets the query handlers' and workers' background work and the main looper run out. */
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

    private long sms(String box, String address, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        return ContentUris.parseId(resolver.insert(Uri.parse("content://sms/" + box), values));
    }

    private void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI,
                values));
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void listShowsConversationsNewestFirstWithNamesAndUnreadMarks() {
        contact("Anna", "5550101");
        sms("inbox", "5550101", "Lunch at noon?", 1000, 1);
        sms("inbox", "5550101", "Bring the keys", 3000, 0);
        sms("sent", "5550202", "On my way", 2000, 1);
        assertEquals(1, app.getPackageManager().queryIntentActivities(new Intent().setComponent(
                new ComponentName(app, ConversationList.class)), 0).size());

        ListView list = list(start(ConversationList.class, new Intent()));
        idle();
        assertEquals(2, list.getChildCount());
        View anna = list.getChildAt(0);
        assertTrue(text(anna, R.id.from).startsWith("Anna"));
        assertEquals("Bring the keys", text(anna, R.id.subject));
        CharSequence from = ((TextView) anna.findViewById(R.id.from)).getText();
        assertEquals(Typeface.BOLD, ((Spanned) from).getSpans(0, from.length(),
                StyleSpan.class)[0].getStyle());
        View other = list.getChildAt(1);
        assertEquals("5550202", text(other, R.id.from));
        assertEquals(0, ((Spanned) ((TextView) other.findViewById(R.id.from)).getText())
                .getSpans(0, 7, StyleSpan.class).length);
    }
}
