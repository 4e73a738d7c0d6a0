/*
 * Turns a scheme-prefixed link found in message text into a clickable span that opens a
 * CommonDialog of actions when tapped. onClick splits the URL at its first colon and picks the
 * menu by scheme: phone numbers get call or message options, plus "add to contacts" when no saved
 * contact matches, and http or https links get an "open" option. Each menu choice hands off to a
 * private helper that builds an Intent and starts it through mContext. Web links pass through a
 * second confirmation dialog in openUriDialog before openUri runs.
 */
package com.android.MiEasyMode.ESMS.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.text.ParcelableSpan;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ESMS.LogTag;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.ui.ConversationList;
import com.android.MiEasyMode.ESMS.ui.MessageListItem;
import com.android.MiEasyMode.R;

public class ESMSURLSpan extends ClickableSpan implements ParcelableSpan {
    /**
     * Full link text including its scheme, such as "tel:123"; it is the only state written to and
     * read from a Parcel.
     */
    private final String mURL;

    public static final String TAG="ESMS/ESMSURLSpan";
    /**
     * Used both to build the dialogs and to start every Intent, so it must be set before onClick
     * runs.
     */
    Context mContext;
    MessageListItem mListItem;
    public ESMSURLSpan(Context context,String url) {
        super();
        mURL = url;
        mContext = context;
        mListItem = null;
    }

    public ESMSURLSpan(Context context,String url, MessageListItem listItem) {
        super();
        mURL = url;
        mContext = context;
        mListItem = listItem;
    }

    /**
     * Reads back only the URL written by writeToParcel; mContext and mListItem are left null here.
     */
    public ESMSURLSpan(Parcel src) {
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
        // Writes the single string that the Parcel constructor reads back, so the two must change
        // together.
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
        String uriString = "";
        String actionStr = null;

        String url = getURL();
        // Splits at the first colon only, e.g. "tel:123" gives actionStr "tel" and uriString
        // "123".
        int sepposition = url.indexOf(':');
        if (sepposition >= 0) {
            actionStr = url.substring(0, sepposition);
            uriString = url.substring(sepposition + 1);
        }

        LogTag.debug(TAG,"onClick,,,,,"+getURL());
        // Stops with no dialog when the URL has no colon (uriString keeps its "" start value) or
        // nothing follows it, as in "tel:".
        if(uriString == "" || TextUtils.isEmpty(uriString)){
            return;
        }

        CommonDialog.Builder builder = new CommonDialog.Builder(mContext);
        builder.setTitle(uriString);

        if("tel".equalsIgnoreCase(actionStr)){
            // A stored contact gets a two-item menu that dials or messages the contact's own
            // number rather than the raw text after "tel:".
            if (Contact.get(uriString, true).existsInDatabase()) {
                Contact contact = Contact.get(uriString, false);
                LogTag.debug(TAG," name is:"+contact.getName()+"number"+contact.getNumber()+"   uriString="+uriString);
                final Contact savedContact= contact; 
                builder.setItems(R.array.esms_array_number_exist,new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
                        switch(position){
                        case 0://call
                            callNumber(savedContact.getNumber());
                            break;
                        case 1://send message
                            sendMessage(savedContact.getNumber());
                            break;
                        default:
                            break;
                        }
                    }
                });
            }else{
                Contact contact = Contact.get(uriString, false);
                LogTag.debug(TAG," name is:"+contact.getName()+"number"+contact.getNumber()+"   uriString="+uriString);
                // An unknown number is used as typed, and its menu adds a third "add to contacts"
                // item at position 2.
                final String number = uriString; 
                builder.setItems(R.array.esms_array_number_not_exist,new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
                        switch(position){
                        case 0://call
                            callNumber(number);
                            break;
                        case 1://send message
                            sendMessage(number);
                            break;
                        case 2://add to contacts
                            addToContact(number);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        }else if("http".equalsIgnoreCase(actionStr) || "https".equalsIgnoreCase(actionStr)){
            builder.setTitle(url);
            final String uri = url;
            builder.setItems(R.array.esms_array_website_exist,new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                        long arg3) {
                    switch(position){
                    case 0://open
                        // Goes through a confirmation dialog instead of opening the link at once.
                        openUriDialog(uri);
                        break;
                    default:
                        break;
                    }
                }
            });
        }

        // Any other scheme, such as "mailto", reaches here with a title only and no menu items.
        builder.show();
    }

    /**
     * Starts the dialer screen by explicit class name and passes the number as the
     * "Key_sms_number" extra; NEW_TASK is required when mContext is not an Activity.
     */
    private void callNumber(String number){
        Intent intent = new Intent();
        intent.setClassName("com.android.MiEasyMode", "com.android.MiEasyMode.EDial.DialerMainActivity");
        intent.putExtra("Key_sms_number", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppLog.d(TAG,"callNumber saveContact number="+number);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(String number){
        // Strips "+86", spaces and hyphens before the reply screen gets the number, e.g. "+86
        // 123-456" becomes "123456".
        number=number.replace("+86", "");
        number=number.replace(" ", "");
        number=number.replace("-", "");
        Intent intent = new Intent();
        intent.setClassName("com.android.MiEasyMode", "com.android.MiEasyMode.ESMS.ui.ReplayMessageActivity");
        intent.putExtra("address_number", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppLog.d(TAG,"sendMessage  number="+number);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void addToContact(String number){
        AppLog.e(TAG, "addToContact-"+"number="+number);
        Intent intent = new Intent();
        // The empty Intent built above is discarded; the one from ConversationList is the one
        // started.
        intent=ConversationList.createAddContactIntent(number);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the given URI with a generic view action, leaving it to the system to pick the app.
     */
    private void viewContact(Uri uri){
        AppLog.d(TAG,"viewContact  mUri="+uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        mContext.startActivity(intent);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void saveBookmark(String uriString){
        // Stores the URL as both the bookmark's title and its address.
        Browser.saveBookmark(mContext, uriString, uriString);
    }

    private void mailto(String uriString){
        AppLog.d(TAG,"callNumber saveContact uriString="+uriString);
        // Puts the "mailto:" scheme back on a bare address so that a mail app can handle it.
        Intent intentmail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+uriString));
        intentmail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            mContext.startActivity(intentmail);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openUriDialog(final String url) {
        CommonDialog.Builder builder = new CommonDialog.Builder(mContext, 1);
        builder.setMessage(R.string.open_url_notify);
        // "No" gets no listener, so only "Continue" leads on to openUri.
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.continue_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUri(url);
                    }
                });
        builder.show();
    }

    private void openUri(String uriString){
        Uri uri = Uri.parse(uriString);
        Intent httpIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Tags the request with this app's package name so that the browser can reuse one window
        // for links from this app.
        httpIntent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
        httpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            mContext.startActivity(httpIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
