package com.android.MiEasyMode.ELockScreen;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Suggests contacts' phone numbers while a number is typed. Each row, and the text an entry
 * completes to, reads "name <number>"; the editors keep what stands between the brackets.
 */
public class EmerRecipientsAdapter extends ResourceCursorAdapter {
	private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };

	public EmerRecipientsAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line, null, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(convertToString(cursor));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(1) + " <" + cursor.getString(2) + ">";
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (constraint == null || constraint.length() == 0) {
			return null;
		}
		return mContext.getContentResolver().query(
				Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString())),
				PROJECTION, null, null, null);
	}
}
