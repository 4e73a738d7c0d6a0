/*
 * Filters phone numbers by the typed text through the contacts filter URI and shows the name over
 * the number. Converting a picked row gives its number, which becomes the recipient text.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Suggestions for the recipients editor: the phone numbers whose contact name or number matches
 * what is typed. Picking one enters its number.
 */
public class ChipsRecipientAdapter extends ResourceCursorAdapter {
    /**
     * Column order matters: bindView and convertToString read the name at 1 and the number at 2,
     * and CursorAdapter needs the _id column.
     */
    private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };

    public ChipsRecipientAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, null, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(2));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(2);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Empty text returns no cursor, so no suggestions show and no query runs.
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }
        // The typed text is encoded as one path segment, so spaces or a slash in it do not split
        // the URI.
        return mContext.getContentResolver().query(Uri.withAppendedPath(
                Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString())), PROJECTION, null,
                null, null);
    }
}
