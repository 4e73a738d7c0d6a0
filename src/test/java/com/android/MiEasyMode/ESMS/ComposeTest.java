package com.android.MiEasyMode.ESMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.ui.ComposeMessageActivity;
import com.android.MiEasyMode.ESMS.ui.ConversationList;
import com.android.MiEasyMode.ESMS.ui.DialogModeActivity;
import com.android.MiEasyMode.ESMS.ui.MessageThreadList;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends ProgramTestBase {
    private static final String UI = "com.android.MiEasyMode.ESMS.ui.";
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        Contact.init(app);
        Conversation.init(app);
        // The user has made Messages the default SMS app, as the composer asks.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        sms().clearLastSentTextMessageParams();
    }

    /** Each screen starts with its delayed posts and workers' first work run out. */
    @Override
    protected <T extends Activity> ActivityController<T> startController(Class<T> cls,
            Intent intent) {
        ActivityController<T> controller = super.startController(cls, intent);
        idleAndTick();
        return controller;
    }

    /** Lets the delayed posts, the workers and the main looper run out. */
    private static void idleAndTick() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static Intent compose(String alias) {
        return new Intent().setClassName("com.android.MiEasyMode", UI + alias);
    }

    private static TextView view(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static void write(Activity activity, int id, String text) {
        view(activity, id).setText(text);
        idleAndTick();
    }

    /** The sent messages as "address thread_id body" rows, in the order sent. */
    private List<String> sent() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse("content://sms/sent"),
                new String[] { "address", "thread_id", "body" }, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getString(2));
            }
        }
        return rows;
    }

    private static void send(Activity composer, int button) {
        View send = composer.findViewById(button);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertTrue(send.isEnabled());
        send.performClick();
        idleAndTick();
    }

    @Test
    public void typedMessageToTwoRecipientsIsSentInOneConversation() {
        // The desktop's messages tile opens the list; its first bottom button starts a new one.
        Activity list = start(ConversationList.class, compose("ConversationList"));
        list.findViewById(0).performClick();
        Activity composer = start(ComposeMessageActivity.class,
                shadowOf(list).getNextStartedActivity());
        write(composer, R.id.recipients_editor, "5550111, ");
        // The second recipient is picked from the contacts; the pick goes first.
        composer.findViewById(R.id.recipients_picker).performClick();
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("number", "5550100"));
        idleAndTick();
        assertEquals("5550100, 5550111, ", view(composer, R.id.recipients_editor).getText()
                .toString());
        write(composer, R.id.embedded_text_editor, "See you at noon");
        send(composer, R.id.send_button_sms_new);

        List<String> rows = sent();
        assertEquals(2, rows.size());
        String threadId = rows.get(0).split(" ")[1];
        assertEquals("5550100 " + threadId + " See you at noon", rows.get(0));
        assertEquals("5550111 " + threadId + " See you at noon", rows.get(1));
        assertEquals("5550111", sms().getLastSentTextMessageParams().getDestinationAddress());
        Intent next = shadowOf(composer).getNextStartedActivity();
        assertEquals(MessageThreadList.class.getName(), next.getComponent().getClassName());
        assertEquals(Conversation.getUri(Long.parseLong(threadId)), next.getData());
        assertTrue(composer.isFinishing());
    }

    @Test
    public void replyGoesToTheNumberNamedByItsContact() {
        addContact("Alice", "5550100");
        Intent reply = ComposeMessageActivity.createIntent(app, 0)
                .putExtra("address_number", "5550100")
                .setClassName(app, UI + "ReplayMessageActivity");
        assertEquals(ComposeMessageActivity.class.getName(), app.getPackageManager()
                .resolveActivity(reply, 0).activityInfo.targetActivity);
        Activity composer = start(ComposeMessageActivity.class, reply);
        assertEquals("Alice", view(composer, R.id.selecet_contact).getText().toString());
        assertEquals(View.GONE, composer.findViewById(R.id.recipients_editor).getVisibility());
        composer.findViewById(R.id.call_pic).performClick();
        Intent call = shadowOf(composer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:5550100", call.getAction() + " " + call.getData());

        write(composer, R.id.embedded_text_editor, "Yes");
        send(composer, R.id.send_button_sms_new);
        assertEquals("5550100", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Yes", sms().getLastSentTextMessageParams().getText());
        assertTrue(composer.isFinishing());
    }

    @Test
    public void contactCardAndShareHandOverReachTheComposer() {
        Intent card = new Intent("android.intent.action.SENDTO.ESMS",
                Uri.fromParts("esmsto", "5550122", null)).putExtra("esms_name", "Bob");
        assertEquals(ComposeMessageActivity.class.getName(),
                app.getPackageManager().resolveActivity(card, 0).activityInfo.name);
        Activity composer = start(ComposeMessageActivity.class, card);
        assertEquals("Bob", view(composer, R.id.selecet_contact).getText().toString());
        write(composer, R.id.embedded_text_editor, "Hello Bob");
        send(composer, R.id.send_button_sms_new);
        assertEquals("5550122", sms().getLastSentTextMessageParams().getDestinationAddress());

        Intent share = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/EMMS-ESMS")
                .putExtra("sms_body", "Try this app");
        assertEquals(ComposeMessageActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Activity shared = start(ComposeMessageActivity.class, share);
        assertEquals("Try this app",
                view(shared, R.id.embedded_text_editor).getText().toString());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.recipients_editor).getVisibility());

        Activity withBody = start(ComposeMessageActivity.class, new Intent(
                "android.intent.action.SENDTO.ESMS", Uri.parse("esmsto:5550122?body=50%25+off")));
        assertEquals("50% off", view(withBody, R.id.embedded_text_editor).getText().toString());
    }

    @Test
    public void forwardedTextGoesToTheNewRecipient() {
        Intent forward = MessageThreadList.createIntent(app, 0).putExtra("exit_on_sent", true)
                .putExtra("forwarded_message", true).putExtra("sms_body", "Meeting moved")
                .setClassName(app, UI + "ForwardMessageActivity");
        assertEquals(ComposeMessageActivity.class.getName(), app.getPackageManager()
                .resolveActivity(forward, 0).activityInfo.targetActivity);
        Activity composer = start(ComposeMessageActivity.class, forward);
        assertEquals("Meeting moved",
                view(composer, R.id.embedded_text_editor).getText().toString());
        write(composer, R.id.recipients_editor, "5550133");
        send(composer, R.id.send_button_sms_new);
        assertEquals("5550133", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Meeting moved", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void secondSimButtonSendsOnSlotOne() {
        twoReadySims();
        Activity composer = start(ComposeMessageActivity.class,
                compose("ReplayMessageActivity").putExtra("address_number", "5550100"));
        write(composer, R.id.embedded_text_editor, "From my second SIM");
        assertEquals(View.GONE, composer.findViewById(R.id.send_button_sms_new).getVisibility());
        send(composer, R.id.card_two_send_button);
        assertEquals("5550100", shadowOf(SmsManager.getSmsManagerForSubscriptionId(2))
                .getLastSentTextMessageParams().getDestinationAddress());
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(1, sent().size());
    }

    @Test
    public void emptyMessageOrNoRecipientIsNotSent() {
        Activity composer = start(ComposeMessageActivity.class, compose("ComposeMessageActivity"));
        write(composer, R.id.embedded_text_editor, "Nobody gets this");
        assertFalse(composer.findViewById(R.id.send_button_sms_new).isEnabled());
        composer.onKeyDown(KeyEvent.KEYCODE_ENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        write(composer, R.id.embedded_text_editor, " ");
        write(composer, R.id.recipients_editor, "5550100, ");
        assertFalse(composer.findViewById(R.id.send_button_sms_new).isEnabled());
        composer.onKeyDown(KeyEvent.KEYCODE_ENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleAndTick();
        assertTrue(sent().isEmpty());
        assertNull(sms().getLastSentTextMessageParams());
        assertFalse(composer.isFinishing());
    }

    /** A GSM deliver PDU from the number, with the text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(0x08);
        out.write(new byte[] { 0x62, 0x21, 0x41, 0x22, 0x33, 0x44, 0x00 }, 0, 7);
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(ud.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    /** The SMS arrives; returns the pop-up's start that follows. */
    private Intent receive(String from, String text) {
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { pdu(from, text) }).putExtra("format", "3gpp"));
        idleAndTick();
        return shadowOf(app).getNextStartedActivity();
    }

    private int read(Intent popUp) {
        try (Cursor c = resolver.query(Uri.parse(popUp.getStringExtra(
                "com.android.MiEasyMode.ESMS.transaction.new_msg_uri")),
                new String[] { "read" }, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The desktop is in front, where the pop-up shows. */
    private void onDesktop() {
        ActivityManager.RunningTaskInfo desktop = new ActivityManager.RunningTaskInfo();
        desktop.topActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(desktop));
    }

    @Test
    public void receivedSmsPopsUpQueuesAndIsRepliedAndMarkedRead() {
        onDesktop();
        Intent first = receive("5550100", "Lunch?");
        assertEquals("com.android.MiEasyMode.ESMS.dialogmode.NEWMSGNOTIFY", first.getAction());
        assertEquals(1, LauncherApplication.unReadSMScount);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).size());
        ActivityController<DialogModeActivity> controller =
                startController(DialogModeActivity.class, first);
        DialogModeActivity popUp = controller.get();
        assertEquals("5550100:", view(popUp, R.id.from_view).getText().toString());
        assertEquals("Lunch?", view(popUp, R.id.body_view).getText().toString());

        Intent second = receive("5550144", "Call me");
        controller.newIntent(second);
        idleAndTick();
        assertEquals("Lunch?", view(popUp, R.id.body_view).getText().toString());

        popUp.findViewById(R.id.known_button).performClick();
        idleAndTick();
        assertEquals(1, read(first));
        assertFalse(popUp.isFinishing());
        assertEquals("Call me", view(popUp, R.id.body_view).getText().toString());

        popUp.findViewById(R.id.delete_button).performClick();
        idleAndTick();
        Intent reply = shadowOf(popUp).getNextStartedActivity();
        assertEquals(UI + "ReplayMessageActivity", reply.getComponent().getClassName());
        assertEquals("5550144", reply.getStringExtra("address_number"));
        assertEquals(1, read(second));
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void popUpClosesWhenItsQueuedMessagesWereDeleted() {
        onDesktop();
        ActivityController<DialogModeActivity> controller =
                startController(DialogModeActivity.class, receive("5550100", "Lunch?"));
        Intent second = receive("5550144", "Call me");
        resolver.delete(Uri.parse("content://sms"), null, null);
        controller.newIntent(second);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anSmsFiledByAnotherDefaultAppPopsUpOnce() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.sms");
        ContentValues filed = new ContentValues();
        filed.put("address", "5550177");
        filed.put("body", "Hi");
        Uri row = resolver.insert(Uri.parse("content://sms/inbox"), filed);

        Intent popUp = receive("5550177", "Hi");
        assertEquals(ContentUris.parseId(row), ContentUris.parseId(Uri.parse(popUp.getStringExtra(
                "com.android.MiEasyMode.ESMS.transaction.new_msg_uri"))));
        try (Cursor c = resolver.query(Uri.parse("content://sms/inbox"), null, "address=?",
                new String[] { "5550177" }, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
