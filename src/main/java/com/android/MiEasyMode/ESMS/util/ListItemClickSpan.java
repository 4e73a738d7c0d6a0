/*
 * Makes a span of message text clickable, sending every tap to the owning MessageListItem's
 * handleClickItem and drawing the text in the frome_color resource without an underline. Only the
 * URL string is written to a Parcel; the context and list item come from the three-argument
 * constructor.
 */
package com.android.MiEasyMode.ESMS.util;

import android.content.Context;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ESMS.ui.MessageListItem;
import com.android.MiEasyMode.R;

public class ListItemClickSpan extends ClickableSpan implements ParcelableSpan {

    public static final String TAG = "ESMS/ListItemClickSpan";
    private final String mURL;

    Context mContext;
    MessageListItem mListItem;

    public ListItemClickSpan(Context context, String url, MessageListItem listItem) {
        super();
        mURL = url;
        mContext = context;
        mListItem = listItem;
    }

    /**
     * Reads back only the URL, leaving mListItem and mContext null, so onClick and updateDrawState
     * need the three-argument constructor.
     */
    public ListItemClickSpan(Parcel src) {
        mURL = src.readString();
    }

    @Override
    public int getSpanTypeId() {
        return 11;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mURL);
    }

    // The framework's hidden halves of the two methods above.
    public int getSpanTypeIdInternal() { return getSpanTypeId(); }
    public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

    public String getURL() {
        return mURL;
    }

    @Override
    public void onClick(View widget) {
        AppLog.e("ListItemClickSpan", " onClick");
        // The span takes no action of its own and relies on the list item to handle the click.
        mListItem.handleClickItem();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Reads the color from resources on each draw, so mContext must be non-null.
        int color = mContext.getResources().getColor(R.color.frome_color);
        ds.setColor(color);

        // Turns off the underline that ClickableSpan draws by default, so the text looks like
        // plain colored text.
        ds.setUnderlineText(false);
    }
}
