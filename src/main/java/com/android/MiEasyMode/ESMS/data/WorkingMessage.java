/*
 * Holds the composer's draft: its text, its subject and the recipients typed but not yet applied,
 * tied to one Conversation and to the ComposeMessageActivity that receives its status callbacks.
 * Typed recipients stay plain numbers until syncWorkingRecipients turns them into the
 * conversation's ContactList, which send does first. send fixes the thread id and body on the
 * calling thread, hands the SMS sending to a worker thread, and marks the message discarded. Text
 * and subject survive activity recreation through writeStateToBundle and readStateFromBundle.
 */
package com.android.MiEasyMode.ESMS.data;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ESMS.transaction.MessagingNotification;
import com.android.MiEasyMode.ESMS.transaction.SmsMessageSender;
import com.android.MiEasyMode.ESMS.ui.ComposeMessageActivity;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;

import java.util.List;

/**
 * The message being written in the composer: its text, subject and the recipients typed so far.
 * The composer takes text only (it adds no attachment), so every message goes out as SMS.
 */
public class WorkingMessage {
    private static final String TAG = "ESMS/WorkingMessage";

    /** Told of the send, by the composer that owns this message. */
    public interface MessageStatusListener {
        void onProtocolChanged(boolean requiresMms);

        void onPreMessageSent();

        void onMessageSent();
    }

    private final Context mContext;
    private final MessageStatusListener mStatusListener;
    private Conversation mConversation;
    private CharSequence mText;
    private String mSubject;
    /** The numbers typed in the recipients editor, until synced into the conversation. */
    private List<String> mWorkingRecipients;
    /** Set once the message has been sent. */
    private boolean mDiscarded;

    private WorkingMessage(ComposeMessageActivity activity) {
        mContext = activity.getApplicationContext();
        // The activity supplies both the application context and the status listener, so a
        // WorkingMessage cannot be made without a ComposeMessageActivity.
        mStatusListener = activity;
    }

    public static WorkingMessage createEmpty(ComposeMessageActivity activity) {
        return new WorkingMessage(activity);
    }

    /** The message with the text parts of the stored multimedia message at msgUri. */
    public static WorkingMessage load(ComposeMessageActivity activity, Uri msgUri) {
        WorkingMessage msg = createEmpty(activity);
        try {
            // The stored message is loaded as a multimedia PDU; only its text/plain parts are
            // kept, in part order.
            PduBody body = ((MultimediaMessagePdu) PduPersister.getPduPersister(activity)
                    .load(msgUri)).getBody();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < body.getPartsNum(); i++) {
                // Content type and data are raw bytes, turned into Strings with the platform's
                // default charset.
                if ("text/plain".equals(new String(body.getPart(i).getContentType()))
                        && body.getPart(i).getData() != null) {
                    text.append(new String(body.getPart(i).getData()));
                }
            }
            msg.setText(text);
        } catch (MmsException e) {
            AppLog.e(TAG, "cannot load " + msgUri, e);
        }
        return msg;
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    public CharSequence getText() {
        return mText;
    }

    public void setSubject(String subject, boolean notify) {
        mSubject = subject;
    }

    public boolean hasText() {
        // Text that is only whitespace does not count, so "  \n" gives false.
        return mText != null && TextUtils.getTrimmedLength(mText) > 0;
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(mSubject);
    }

    public boolean hasAttachment() {
        return false;
    }

    public boolean hasSlideshow() {
        return false;
    }

    public boolean requiresMms() {
        return false;
    }

    public boolean isWorthSaving() {
        // Text made only of whitespace is not enough, since hasText trims it.
        return hasText() || hasSubject();
    }

    public boolean isDiscarded() {
        return mDiscarded;
    }

    public void unDiscard() {
        mDiscarded = false;
    }

    /** No placeholder multimedia draft is stored by this composer. */
    public boolean isFakeMmsForDraft() {
        return false;
    }

    public void removeFakeMmsForDraft() {
    }

    public void writeStateToBundle(Bundle bundle) {
        if (mText != null) {
            // A null text writes no "sms_body" key, which readStateFromBundle reads back as null.
            bundle.putString("sms_body", mText.toString());
        }
        bundle.putString("subject", mSubject);
    }

    public void readStateFromBundle(Bundle bundle) {
        setText(bundle.getString("sms_body"));
        mSubject = bundle.getString("subject");
    }

    public void setConversation(Conversation conv) {
        mConversation = conv;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public void setConvRecipients(ContactList recipients) {
        // Requires setConversation to have run; setRecipients also resets the conversation's
        // thread id.
        mConversation.setRecipients(recipients);
    }

    public void setWorkingRecipients(List<String> numbers) {
        mWorkingRecipients = numbers;
    }

    /** The typed numbers in ContactList.serialize() form, or null when none were typed. */
    public String getWorkingRecipients() {
        return mWorkingRecipients == null ? null : TextUtils.join(";", mWorkingRecipients);
    }

    /** Makes the typed numbers the conversation's recipients. */
    public void syncWorkingRecipients() {
        if (mWorkingRecipients != null) {
            // The conversation's recipients are replaced, which resets its thread id, and their
            // names are looked up in the background.
            mConversation.setRecipients(ContactList.getByNumbers(getWorkingRecipients(), false,
                    true));
            // Cleared so that a second sync does not replace the recipients again.
            mWorkingRecipients = null;
        }
    }

    /** Deletes the conversation's SMS drafts, on a worker thread. */
    public void asyncDeleteDraftSmsMessage(Conversation conv) {
        final long threadId = conv.getThreadId();
        if (threadId <= 0) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Only the SMS draft box is touched, limited to this thread's id.
                mContext.getContentResolver().delete(Uri.parse("content://sms/draft"),
                        "thread_id = ?", new String[] { String.valueOf(threadId) });
            }
        }).start();
    }

    /**
     * Sends the text to the recipients (serialized numbers) from the SIM in slotId (-1 any, 0,
     * 1), filed in the conversation's thread; the sending itself runs on a worker thread.
     */
    public void send(String recipients, final int slotId) {
        // Syncing first makes ensureThreadId use the typed recipients rather than older ones.
        syncWorkingRecipients();
        // The destinations come from the argument, not from the conversation; "5551234;5559876"
        // gives two.
        final String[] dests = TextUtils.split(recipients, ";");
        // This may create the thread in the provider, on the calling thread, so the sent message
        // is filed under it.
        final long threadId = mConversation.ensureThreadId();
        final String body = mText == null ? "" : mText.toString();
        mStatusListener.onPreMessageSent();
        new Thread(new Runnable() {
            public void run() {
                // The send-failed notification is refreshed after sendMessage returns, on the same
                // worker thread.
                new SmsMessageSender(mContext, dests, body, threadId).sendMessage(slotId);
                MessagingNotification.updateSendFailedNotification(mContext);
            }
        }).start();
        // This and the callback below run right after the worker starts, before the send has
        // finished.
        mDiscarded = true;
        mStatusListener.onMessageSent();
    }
}
