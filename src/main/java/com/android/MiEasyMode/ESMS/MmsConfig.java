/*
 * Reads three message limits from an XML resource into static fields, which the getters then
 * return. init must run before the getters give configured values; until then, or after a parse
 * failure, they give the defaults. A recipient or text limit that is negative in the XML becomes
 * Integer.MAX_VALUE.
 */
package com.android.MiEasyMode.ESMS;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * Message limits read once from R.xml.esms_mms_config. Each entry there is an
 * {@code <int name="...">value</int>}; a key that is missing keeps its default here.
 */
public class MmsConfig {
    private static final String TAG = "MmsConfig";

    /** A negative recipient or text limit in the xml means no limit, Integer.MAX_VALUE. */
    private static int sRecipientLimit = Integer.MAX_VALUE;
    private static int sMaxTextLimit = Integer.MAX_VALUE;
    /** In bytes. */
    private static int sMaxMessageSize = 300 * 1024;

    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.esms_mms_config);
        try {
            int event;
            // Pull-parses the whole document; only start tags named "int" are read, so other
            // elements and their text are skipped.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || !"int".equals(parser.getName())) {
                    continue;
                }
                String name = parser.getAttributeValue(null, "name");
                // nextText moves the parser to the end tag. A value that is not a number throws,
                // which ends the loop and keeps whatever was set before it. For example, "-1" for
                // recipientLimit is stored as Integer.MAX_VALUE.
                int value = Integer.parseInt(parser.nextText().trim());
                if ("recipientLimit".equals(name)) {
                    sRecipientLimit = value < 0 ? Integer.MAX_VALUE : value;
                } else if ("maxMessageTextSize".equals(name)) {
                    sMaxTextLimit = value < 0 ? Integer.MAX_VALUE : value;
                } else if ("maxMessageSize".equals(name)) {
                    // Unlike the two limits above, a negative size is stored as given.
                    sMaxMessageSize = value;
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "cannot read esms_mms_config", e);
        } finally {
            // Runs on both success and failure, so the resource parser is always released.
            parser.close();
        }
        AppLog.i(TAG, "recipientLimit=" + sRecipientLimit + " maxMessageTextSize=" + sMaxTextLimit
                + " maxMessageSize=" + sMaxMessageSize);
    }

    public static int getRecipientLimit() {
        return sRecipientLimit;
    }

    public static int getMaxTextLimit() {
        return sMaxTextLimit;
    }

    public static int getMaxMessageSize() {
        return sMaxMessageSize;
    }
}
