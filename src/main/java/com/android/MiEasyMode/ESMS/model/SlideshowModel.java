/*
 * Wraps one MMS text and turns it into a PDU body with a single text/plain part. A null text is
 * stored as the empty string, so the size and copy methods never see null.
 */
package com.android.MiEasyMode.ESMS.model;

import android.content.Context;

import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

/**
 * The content of an MMS. The messages provider keeps an MMS's text part with the message, so the
 * slideshow is that one text.
 */
public class SlideshowModel {
    private final String mText;

    public SlideshowModel(String text) {
        mText = text == null ? "" : text;
    }

    /** In bytes. */
    public int getCurrentMessageSize() {
        // Counts bytes in the platform default charset, so "héllo" is 6 bytes under UTF-8, not 5.
        return mText.getBytes().length;
    }

    /** A new body holding the text as one text/plain part. */
    public PduBody makeCopy(Context context) {
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text_0.txt".getBytes());
        part.setData(mText.getBytes());
        PduBody body = new PduBody();
        body.addPart(part);
        return body;
    }
}
