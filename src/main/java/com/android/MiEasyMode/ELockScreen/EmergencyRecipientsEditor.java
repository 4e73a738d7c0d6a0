package com.android.MiEasyMode.ELockScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * An editor that splits entries on ',' or ';' and remembers the last completed entry for
 * getContact().
 */
public class EmergencyRecipientsEditor extends MultiAutoCompleteTextView {
	private static final String TAG = "EmergencyRecipientsEditor";
	private final RecipientsEditorTokenizer mTokenizer = new RecipientsEditorTokenizer();

	public EmergencyRecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Through the setTokenizer override, both this call and any later caller end up with
		// mTokenizer.
		setTokenizer(mTokenizer);
	}

	public String getContact() {
		return mTokenizer.contact.toString();
	}

	private class RecipientsEditorTokenizer implements Tokenizer {
		/**
		 * Starts as "", so getContact() returns "" until an entry has been completed.
		 */
		public CharSequence contact = "";

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			AppLog.e(TAG, "findTokenEnd: text = " + text);
			int len = text.length();
			for (int i = cursor; i < len; i++) {
				char c = text.charAt(i);
				if ((c == ',') || (c == ';'))
					return i;
			}
			return len;
		}

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			AppLog.e(TAG, "findTokenStart: text = " + text);
			// Steps back one character, and one more when that one is a separator, then back to
			// the token start, then skips leading spaces and separators. Example: "a, b" with
			// cursor 4 gives 3, and "a,b" with cursor 3 gives 2.
			int i = cursor;
			if (i > 0)
				--i;
			if ((i > 0) && (((text.charAt(i) == ',') || (text
					.charAt(i) == ';'))))
				--i;
			while (i > 0) {
				char c = text.charAt(i - 1);
				if ((c == ',') || (c == ';'))
					break;
				--i;
			}
			while (i < cursor) {
				char c = text.charAt(i);
				if ((c == ' ') || (c == ',') || (c == ';'))
					++i;
				else
					return i;
			}
			return i;
		}

		// Remembers the last completed entry so getContact() can return it
		@Override
		public CharSequence terminateToken(CharSequence text) {
			AppLog.e(TAG, "terminateToken: text = " + text);
			contact = text;
			return text;
		}
	}

	// Always keeps this editor's own tokenizer, whatever is passed in
	@Override
	public void setTokenizer(Tokenizer t) {
		super.setTokenizer(mTokenizer);
	}

}
