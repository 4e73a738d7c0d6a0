/*
 * Renders one row of the conversation list: recipients with a message count, snippet, date,
 * attachment and error icons, and a selection checkbox. bind fills the row from a Conversation and
 * the shared selected-id list and arranges the views relative to each other. It also registers the
 * row for contact updates, and unbind must remove it. Contact changes come in through onUpdate and
 * are posted to the row's Handler, which rebuilds only the From line.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.R;

import java.util.LinkedList;

public class ConversationListItem extends RelativeLayout implements
		Contact.UpdateListener {
	private static final String TAG = "ESMS/ConvListItem";
	private static final boolean DEBUG = false;
	private TextView mSubjectView;
	private TextView mFromView;
	private TextView mDateView;
	private View mAttachmentView;
	/**
	 * Built in the constructor, so it posts onto the thread that built the view, which is where
	 * onUpdate's redraw has to run.
	 */
	private Handler mHandler;
	private Conversation mConversation;
	private View mErrorIndicator;
	/**
	 * One bold span object is shared by all rows and attached to each newly built text.
	 */
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
	private boolean mSubjectSingleLine;
	private CheckBox mCheckBox;

	public ConversationListItem(Context context) {
		super(context);
		mHandler = new Handler();
	}

	public ConversationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
	}

	/**
	 * Joins recipient names with ", ". When there is more than one message, it appends the count
	 * text in parentheses: green if unread, otherwise the subject color at 0.8 size. Unread
	 * threads then get the whole text in bold.
	 */
	private CharSequence formatMessage() {
		// Get the names and format set by contact module
		String recipients = mConversation.getRecipients().formatNames(", ");
		SpannableStringBuilder buf = new SpannableStringBuilder(recipients);

		if (mConversation.getMessageCount() > 1) {
			int start = buf.length();
			String messageCount = " ("
					+ getContext()
							.getResources()
							.getString(R.string.message_count_format,
									mConversation.getMessageCount()) + ")";
			buf.append(messageCount);
			if (mConversation.hasUnreadMessages()) {
				buf.setSpan(
						new ForegroundColorSpan(getContext().getResources()
								.getColor(R.color.text_color_green)), start,
						buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			} else {
				buf.setSpan(
						new ForegroundColorSpan(getContext().getResources()
								.getColor(R.color.subject_color)), start,
						buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				buf.setSpan(new RelativeSizeSpan(0.8f), start, buf.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

		}

		if (mConversation.hasUnreadMessages()) {
			// Unread messages are shown in bold
			buf.setSpan(STYLE_BOLD, 0, buf.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		return buf;
	}

	private void updateFromView() {
		mFromView.setText(formatMessage());
	}

	/**
	 * Must be called with the row's current conversation before the row is shown; the conversation
	 * is kept so later contact updates can reformat the From line.
	 */
	public final void bind(Context context, final Conversation conversation,
			LinkedList<Long> selectedThreadIds) {
		mConversation = conversation;

		setCheckBoxState(conversation, selectedThreadIds);

		RelativeLayout.LayoutParams attachmentLayout = (RelativeLayout.LayoutParams) mAttachmentView
				.getLayoutParams();
		boolean hasError = conversation.hasError();
		boolean hasAttachment = conversation.hasAttachment();

		// The attachment icon sits left of the error icon when one is shown, otherwise left of the
		// date.
		if (hasError) {
			attachmentLayout.addRule(RelativeLayout.LEFT_OF, R.id.error);
		} else {
			attachmentLayout.addRule(RelativeLayout.LEFT_OF, R.id.date);
		}
		mAttachmentView.setVisibility(hasAttachment ? VISIBLE : GONE);

		mDateView.setText(MessageUtils.formatTimeStampString(context,
				conversation.getDate()));

		mFromView.setText(formatMessage());

		conversation.getRecipients();
		// From here on, contact changes reach onUpdate; unbind has to remove the row again.
		Contact.addListener(this);

		mSubjectView.setText(conversation.getSnippet());

		if (mSubjectSingleLine) {
			mSubjectView.setSingleLine(true);
		}

		// Make sure mSubjectView is visible.
		mSubjectView.setVisibility(View.VISIBLE);

		// Place the subject left of the attachment, error or date view.
		RelativeLayout.LayoutParams subjectLayout = (RelativeLayout.LayoutParams) mSubjectView
				.getLayoutParams();
		// The subject ends at the first view shown among attachment, error and date, in that order
		// of priority.
		int subjectEndRuleId;
		if (hasAttachment) {
			subjectEndRuleId = R.id.attachment;
		} else if (hasError) {
			subjectEndRuleId = R.id.error;
		} else {
			subjectEndRuleId = R.id.date;
		}
		subjectLayout.addRule(RelativeLayout.LEFT_OF, subjectEndRuleId);

		mErrorIndicator.setVisibility(hasError ? View.VISIBLE : View.GONE);

		// Unread threads get green text in every field; read threads get the normal colors.
		if (true == conversation.hasUnreadMessages()) {
			setMessageColor(true);
		} else {
			setMessageColor(false);
		}
	}

	public void bind(String from, String subject) {
		mFromView.setText(from);
		mSubjectView.setText(subject);
	}

	public Conversation getConversation() {
		return mConversation;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mFromView = (TextView) findViewById(R.id.from);
		mSubjectView = (TextView) findViewById(R.id.subject);
		mDateView = (TextView) findViewById(R.id.date);
		mAttachmentView = findViewById(R.id.attachment);
		mErrorIndicator = findViewById(R.id.error);
		mCheckBox = (CheckBox) findViewById(R.id.select_checkbox);
	}

	public final void unbind() {
		// Unregister contact update callbacks.
		Contact.removeListener(this);
	}

	/**
	 * May be called off the UI thread, so the redraw is posted through mHandler.
	 */
	public void onUpdate(Contact updated) {
		mHandler.post(new Runnable() {
			public void run() {
				updateFromView();
			}
		});
	}

	public void setSubjectSingleLineMode(boolean value) {
		mSubjectSingleLine = value;
	}

	public void setCheckBoxState(final Conversation conversation,
			LinkedList<Long> selectedThreadIds) {

		// A null list, or a layout with no checkbox, leaves the checkbox as it is.
		if (null == selectedThreadIds || null == mCheckBox) {
			return;
		}
		if (null != selectedThreadIds
				&& selectedThreadIds
						.contains(Long.valueOf(conversation.getThreadId()))) {
			// A selected thread shows an enabled, checked box; any other thread shows a disabled,
			// unchecked one.
			mCheckBox.setEnabled(true);
			mCheckBox.setChecked(true);
		} else {
			mCheckBox.setEnabled(false);
			mCheckBox.setChecked(false);
		}

		mCheckBox.setButtonDrawable(R.drawable.esms_checkbox_background);

	}

	/**
	 * Picks the text colors for the From, subject and date views by read state.
	 */
	public void setMessageColor(boolean isnew) {
		int readColor = getContext().getResources().getColor(
				R.color.read_bgcolor);
		int unreadColor = getContext().getResources().getColor(
				R.color.unread_bgcolor);
		if (isnew) {
			mFromView.setTextColor(getContext().getResources().getColor(
					R.color.text_color_green));
			mSubjectView.setTextColor(getContext().getResources().getColor(
					R.color.text_color_green));
			mDateView.setTextColor(getContext().getResources().getColor(
					R.color.text_color_green));
		} else {
			mFromView.setTextColor(getContext().getResources().getColor(
					R.color.frome_color));
			mSubjectView.setTextColor(getContext().getResources().getColor(
					R.color.subject_color));
			mDateView.setTextColor(getContext().getResources().getColor(
					R.color.subject_color));
		}
	}

}
