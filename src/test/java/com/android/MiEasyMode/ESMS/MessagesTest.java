package com.android.MiEasyMode.ESMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.ui.ConversationList;
import com.android.MiEasyMode.ESMS.ui.ConversationListDelete;
import com.android.MiEasyMode.ESMS.ui.MessageThreadList;
import com.android.MiEasyMode.ESMS.util.ESMSURLSpan;
import com.android.MiEasyMode.ESMS.util.ListItemClickSpan;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ProgramTestBase {
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void freshCaches() {
        Contact.init(app);
        Conversation.init(app);
    }

    /** Each screen starts with its query handlers' and workers' first work run out. */
    @Override
    protected <T extends Activity> ActivityController<T> startController(Class<T> cls,
            Intent intent) {
        ActivityController<T> controller = super.startController(cls, intent);
        idle();
        return controller;
    }

    private long sms(String box, String address, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        return ContentUris.parseId(resolver.insert(Uri.parse("content://sms/" + box), values));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void clickOk(Dialog dialog) {
        ((Button) ThemeUtils.findViewByIdName(dialog.getContext(),
                dialog.getWindow().getDecorView(), "dialog_button_ok")).performClick();
        idle();
    }

    /** The labels of the latest list dialog; pick(i) taps one. */
    private static List<String> items(Dialog dialog) {
        ListView list = findList(dialog.getWindow().getDecorView());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(list.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static void pick(Dialog dialog, String label) {
        ListView list = findList(dialog.getWindow().getDecorView());
        list.performItemClick(null, items(dialog).indexOf(label), 0);
        idle();
    }

    /** Taps a message row's laid-out text in the middle of the span of the given kind. */
    private static void tapText(View row, Class<? extends ClickableSpan> kind, int index) {
        TextView text = (TextView) row.findViewById(R.id.text_view);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan span = spanned.getSpans(0, spanned.length(), kind)[index];
        int offset = (spanned.getSpanStart(span) + spanned.getSpanEnd(span)) / 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = text.getTotalPaddingTop() + layout.getLineBaseline(line) - 1;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle();
    }

    private MessageThreadList openThread(long threadId) {
        MessageThreadList screen = start(MessageThreadList.class,
                MessageThreadList.createIntent(app, threadId));
        list(screen, R.id.history);
        return screen;
    }

    private long threadOf(long smsId) {
        Cursor c = resolver.query(Uri.parse("content://sms/" + smsId), new String[] {"thread_id"},
                null, null, null);
        c.moveToFirst();
        long threadId = c.getLong(0);
        c.close();
        return threadId;
    }

    private int count(String uri) {
        return count(uri, null);
    }

    private int count(String uri, String selection) {
        Cursor c = resolver.query(Uri.parse(uri), null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        idle();
        return list;
    }

    @Test
    public void listShowsConversationsNewestFirstWithNamesAndUnreadMarks() {
        addContact("Anna", "5550101");
        sms("inbox", "5550101", "Lunch at noon?", 1000, 1);
        sms("inbox", "5550101", "Bring the keys", 3000, 0);
        sms("sent", "5550202", "On my way", 2000, 1);
        assertEquals(1, app.getPackageManager().queryIntentActivities(new Intent().setComponent(
                new ComponentName(app, ConversationList.class)), 0).size());

        ListView list = list(start(ConversationList.class, new Intent()), android.R.id.list);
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

    @Test
    public void conversationShowsItsMessagesCallsAndOpensTheReply() {
        addContact("Anna", "5550101");
        sms("inbox", "5550101", "Lunch at noon?", 1000, 1);
        sms("sent", "5550101", "Yes", 2000, 1);
        ConversationList threads = start(ConversationList.class, new Intent());
        ListView rows = list(threads, android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent open = shadowOf(threads).getNextStartedActivity();
        assertEquals(MessageThreadList.class.getName(), open.getComponent().getClassName());

        MessageThreadList screen = start(MessageThreadList.class, open);
        ListView history = list(screen, R.id.history);
        assertEquals("Lunch at noon?", text(history.getChildAt(0), R.id.text_view));
        assertEquals("Yes", text(history.getChildAt(1), R.id.text_view));
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.selecet_contact)).getText()
                .toString());
        screen.findViewById(R.id.call_pic).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        screen.findViewById(R.id.input_text_editor).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent reply = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.MiEasyMode.ESMS.ui.ReplayMessageActivity",
                reply.getComponent().getClassName());
        assertEquals("5550101", reply.getStringExtra("address_number"));
        tapText(history.getChildAt(1), ListItemClickSpan.class, 0);
        pick(latestDialog(), "Forward");
        Intent forward = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.MiEasyMode.ESMS.ui.ForwardMessageActivity",
                forward.getComponent().getClassName());
        assertEquals("Yes", forward.getStringExtra("sms_body"));
    }

    @Test
    public void deleteOneMessageAfterConfirmation() {
        long keep = sms("inbox", "5550101", "Keep me", 1000, 1);
        sms("inbox", "5550101", "Delete me", 2000, 1);
        MessageThreadList screen = openThread(threadOf(keep));
        ListView history = list(screen, R.id.history);
        tapText(history.getChildAt(1), ListItemClickSpan.class, 0);
        pick(latestDialog(), "Add to contacts");
        assertEquals("5550101", shadowOf(screen).getNextStartedActivity()
                .getStringExtra("Key_number"));
        tapText(history.getChildAt(1), ListItemClickSpan.class, 0);
        pick(latestDialog(), "Delete");
        clickOk(latestDialog());
        assertEquals(1, count("content://sms"));
        assertEquals(1, history.getAdapter().getCount() - history.getFooterViewsCount());
        assertEquals("Keep me", text(list(screen, R.id.history).getChildAt(0), R.id.text_view));
    }

    @Test
    public void deleteOneConversationThenAll() {
        sms("inbox", "5550101", "First", 1000, 0);
        sms("inbox", "5550202", "Second", 2000, 0);
        sms("inbox", "5550303", "Third", 3000, 1);
        ConversationList threads = start(ConversationList.class, new Intent());
        list(threads, android.R.id.list).setSelection(1);
        threads.findViewById(1).performClick();
        Intent delete = shadowOf(threads).getNextStartedActivity();
        assertEquals(ConversationListDelete.class.getName(), delete.getComponent().getClassName());

        ConversationListDelete screen = start(ConversationListDelete.class, delete);
        ListView rows = list(screen, android.R.id.list);
        assertEquals("Messages", ((TextView) ThemeUtils.findViewByIdName(screen,
                screen.getTitleBarLayout(), "common_activity_titlebar_view")).getText().toString());
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.select_checkbox)).isChecked());
        assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.select_checkbox)).isChecked());
        screen.findViewById(R.id.new_delete_btn).performClick();
        idle();
        clickOk(latestDialog());
        assertEquals(2, count("content://sms"));
        assertEquals(0, count("content://sms", "address = '5550202'"));
        assertTrue(screen.isFinishing());
        assertEquals(1, LauncherApplication.unReadSMScount);

        screen = start(ConversationListDelete.class, delete);
        list(screen, android.R.id.list);
        screen.findViewById(R.id.selected).performClick();
        screen.findViewById(R.id.new_delete_btn).performClick();
        idle();
        clickOk(latestDialog());
        assertEquals(0, count("content://sms"));
        assertEquals(0, count("content://mms-sms/conversations"));
        assertEquals(0, LauncherApplication.unReadSMScount);
    }

    @Test
    public void retryOfAFailedSendReachesSmsManager() throws InterruptedException {
        long failed = sms("failed", "5550101", "Are you there?", 1000, 1);
        MessageThreadList screen = openThread(threadOf(failed));
        ListView history = list(screen, R.id.history);
        assertEquals(app.getString(R.string.message_send_failed),
                text(history.getChildAt(0), R.id.date_view));
        tapText(history.getChildAt(0), ListItemClickSpan.class, 0);
        Dialog actions = latestDialog();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        findList(actions.getWindow().getDecorView()).performItemClick(null,
                items(actions).indexOf("Send again"), 0);
        // The send runs on a worker thread, which queries the list again at its end; Robolectric's
        // query handler answers on the calling thread, so the worker swaps the list's cursor. The
        // main looper runs only until the worker has started, and lays out once it has ended.
        Set<Thread> workers = new HashSet<>();
        for (int i = 0; i < 100 && workers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            workers.addAll(Thread.getAllStackTraces().keySet());
            workers.removeAll(before);
        }
        for (Thread worker : workers) {
            worker.join(3000);
        }
        idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("5550101", sent.getDestinationAddress());
        assertEquals("Are you there?", sent.getText());
        assertEquals(0, count("content://sms/failed"));
        assertEquals(1, count("content://sms/sent"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void numberLinkOffersCallMessageAndAddContactAndWebLinkAsksFirst() {
        long id = sms("inbox", "5550101", "Call (650) 555-0199 or see http://example.com", 1000, 1);
        MessageThreadList screen = openThread(threadOf(id));
        View row = list(screen, R.id.history).getChildAt(0);
        tapText(row, ESMSURLSpan.class, 0);
        assertEquals(List.of("Call", "Send message", "Add to contacts"), items(latestDialog()));
        pick(latestDialog(), "Call");
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.MiEasyMode.EDial.DialerMainActivity",
                call.getComponent().getClassName());
        assertEquals("6505550199", call.getStringExtra("Key_sms_number"));
        tapText(row, ESMSURLSpan.class, 0);
        pick(latestDialog(), "Send message");
        assertEquals("6505550199", shadowOf(screen).getNextStartedActivity()
                .getStringExtra("address_number"));
        tapText(row, ESMSURLSpan.class, 0);
        pick(latestDialog(), "Add to contacts");
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("6505550199", add.getStringExtra("Key_number"));

        tapText(row, ESMSURLSpan.class, 1);
        pick(latestDialog(), "Open");
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        clickOk(latestDialog());
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com", web.getDataString());
    }

    @Test
    public void unreadCountFollowsReading() {
        long first = sms("inbox", "5550101", "One", 1000, 0);
        sms("inbox", "5550101", "Two", 2000, 0);
        long other = sms("inbox", "5550202", "Three", 3000, 0);
        openThread(threadOf(first));
        assertEquals(1, LauncherApplication.unReadSMScount);
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(239));
        openThread(threadOf(other));
        assertEquals(0, LauncherApplication.unReadSMScount);
        assertEquals(null, shadowOf(nm).getNotification(239));
    }
}
