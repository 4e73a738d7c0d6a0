/*
 * Reads the columns of one conversation row into final fields, once per bind. It builds the
 * message URI and, for MMS, a slideshow from the body column.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.android.MiEasyMode.ESMS.model.SlideshowModel;

/**
 * One message of a conversation, read from a row of MessageListAdapter.PROJECTION.
 */
public class MessageItem {
    /** The box numbers of the type column: 1 received, 5 failed to send. */
    static final int BOX_INBOX = 1;
    static final int BOX_FAILED = 5;

    public final String mType;
    public final long mMsgId;
    public final Uri mMessageUri;
    public final String mAddress;
    public final String mBody;
    public final String mSubject;
    public final long mDate;
    public final int mBoxId;
    public final boolean mLocked;
    public final SlideshowModel mSlideshow;

    MessageItem(Cursor cursor) {
        mType = cursor.getString(MessageListAdapter.COLUMN_MSG_TYPE);
        mMsgId = cursor.getLong(MessageListAdapter.COLUMN_ID);
        mMessageUri = ContentUris.withAppendedId(
                Uri.parse("sms".equals(mType) ? "content://sms" : "content://mms"), mMsgId);
        mAddress = cursor.getString(MessageListAdapter.COLUMN_ADDRESS);
        mBody = cursor.getString(MessageListAdapter.COLUMN_BODY);
        mSubject = cursor.getString(MessageListAdapter.COLUMN_SUBJECT);
        mDate = cursor.getLong(MessageListAdapter.COLUMN_DATE);
        mBoxId = cursor.getInt(MessageListAdapter.COLUMN_TYPE);
        // Any nonzero value counts as locked.
        mLocked = cursor.getInt(MessageListAdapter.COLUMN_LOCKED) != 0;
        // The body column serves as the MMS text, and SlideshowModel turns null into empty. SMS
        // rows get no slideshow.
        mSlideshow = "mms".equals(mType) ? new SlideshowModel(mBody) : null;
    }

    public long getMessageId() {
        return mMsgId;
    }
}
