/*
 * Binds a MessageItem to a chat-style row: received messages sit left, all others right, and the
 * body gets links and bold highlight matches before it is set. Actions go to the adapter's handler
 * as a Message whose obj is the item; with no handler they are dropped. The action dialog keeps
 * its labels and codes in two parallel lists, so the picked position maps straight to a code.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ESMS.EsmsInterface;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One message of a conversation: its text, with numbers and web addresses as links, and its date.
 * A tap on the text offers the message's actions, which go to the screen's handler as
 * Message.what with the MessageItem: 4 delete, 7 forward, 8 send again (failed only), 9 add the
 * sender to contacts (with data "number"); the speaker image sends 5, read aloud.
 */
public class MessageListItem extends LinearLayout {
    private MessageItem mMessageItem;
    private Handler mHandler;
    private TextView mBodyView;
    private TextView mDateView;

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The layout must hold text_view, date_view and speak_image. The speaker sends its code
        // with no data bundle.
        super.onFinishInflate();
        mBodyView = (TextView) findViewById(R.id.text_view);
        mDateView = (TextView) findViewById(R.id.date_view);
        findViewById(R.id.speak_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send(5, null);
            }
        });
    }

    public void bind(MessageItem item, Pattern highlight, Handler handler) {
        mMessageItem = item;
        mHandler = handler;
        setGravity(item.mBoxId == MessageItem.BOX_INBOX ? Gravity.LEFT : Gravity.RIGHT);
        // The subject is shown only when the body is null. When both are null the text is empty,
        // so Linkify never gets null.
        SpannableString text = new SpannableString(item.mSubject != null && item.mBody == null
                ? item.mSubject : item.mBody == null ? "" : item.mBody);
        Linkify.addLinks(text, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
        if (highlight != null) {
            Matcher m = highlight.matcher(text);
            // Every match of the pattern in the text is bolded; the link spans added just before
            // stay.
            while (m.find()) {
                text.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
            }
        }
        EsmsInterface.setTextSpan(getContext(), mBodyView, text, this);
        // A failed message shows the send-failed text instead of its date.
        mDateView.setText(item.mBoxId == MessageItem.BOX_FAILED
                ? getContext().getString(R.string.message_send_failed)
                : MessageUtils.formatTimeStampString(getContext(), item.mDate));
    }

    public long getMsgId() {
        // Valid only after bind; before it there is no item.
        return mMessageItem.mMsgId;
    }

    /** Offers the actions of this message in a dialog. */
    public void handleClickItem() {
        final ArrayList<Integer> actions = new ArrayList<Integer>();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        actions.add(4);
        labels.add(getContext().getString(R.string.delete));
        actions.add(7);
        labels.add(getContext().getString(R.string.menu_forward));
        // Example: a failed outgoing message offers delete, forward and send again (codes 4, 7,
        // 8). A received message from a number not in contacts offers delete, forward and add (4,
        // 7, 9), so picking position 2 sends 9.
        if (mMessageItem.mBoxId == MessageItem.BOX_FAILED) {
            actions.add(8);
            labels.add(getContext().getString(R.string.menu_send_again));
        }
        if (mMessageItem.mAddress != null && mMessageItem.mBoxId == MessageItem.BOX_INBOX
                && !Contact.get(mMessageItem.mAddress, true).existsInDatabase()) {
            actions.add(9);
            labels.add(getContext().getString(R.string.menu_add_to_contacts));
        }
        new CommonDialog.Builder(getContext()).setItems(
                labels.toArray(new CharSequence[labels.size()]),
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        Bundle data = new Bundle();
                        // Every pick carries the sender number, not only the add-to-contacts one.
                        // The number can be null for rows without an address.
                        data.putString("number", mMessageItem.mAddress);
                        send(actions.get(position), data);
                    }
                }).show();
    }

    private void send(int what, Bundle data) {
        if (mHandler != null) {
            // obtain takes the message from the pool, and sendToTarget delivers it on the
            // handler's thread.
            Message msg = Message.obtain(mHandler, what, mMessageItem);
            if (data != null) {
                msg.setData(data);
            }
            msg.sendToTarget();
        }
    }
}
