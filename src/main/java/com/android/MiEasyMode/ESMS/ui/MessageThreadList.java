/*
 * Shows the messages of one SMS/MMS conversation as a list and lets the user call the single
 * recipient, save an unknown number as a contact, have a message read aloud, forward, resend or
 * delete a message, and open a reply screen by tapping the input box. initialize chooses the
 * conversation from saved state or the launching intent, sets up the adapter and sets the title.
 * onStart starts an asynchronous query through BackgroundQueryHandler, and onQueryComplete swaps
 * the adapter cursor and marks the conversation read. List items report user actions as Messages
 * on mMessageListItemHandler, keyed by small integer codes. Deletes go through the same query
 * handler, and their tokens decide whether the activity finishes. onResume and onPause attach and
 * detach the TTS handler and the contact listeners.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.MiEasyMode.Common.ApkManager.ApkManagerFactory;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ESMS.LogTag;
import com.android.MiEasyMode.ESMS.MmsConfig;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.ContactList;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.model.SlideshowModel;
import com.android.MiEasyMode.ESMS.transaction.MessageSender;
import com.android.MiEasyMode.ESMS.transaction.MessagingNotification;
import com.android.MiEasyMode.ESMS.transaction.MmsMessageSender;
import com.android.MiEasyMode.ESMS.transaction.SmsMessageSender;
import com.android.MiEasyMode.R;
import com.android.MiEasyMode.speechService.TtsManager;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.util.PduCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Acts as its own click, touch and contact-update listener. onClick tells the call image from the
 * save-contact footer by reference, and onTouch acts only for the input editor.
 */
public class MessageThreadList extends BaseActivity implements View.OnClickListener,
        Contact.UpdateListener  ,View.OnTouchListener {

    private static final String TAG = "ESMS/compose";

    private static final boolean TRACE = false;

    private static final boolean LOCAL_LOGV = false;

    public static final int REQUEST_CODE_ECM_EXIT_DIALOG = 107;

    public static final int REQUEST_CODE_ADD_CONTACT = 108;

    public static final int REQUEST_CODE_PICK = 109;

    public static final int REQUEST_CODE_INSERT_CONTACT_TEXT = 110;

    static final String VTFlag = "isVTFlag";

    static final String VTFlagValue = "VTFlag";

    /**
     * Comes from the "exit_on_sent" extra or from the saved bundle. onSaveInstanceState writes it
     * back only when it is true, so a missing key restores to false.
     */
    private boolean mExitOnSent;

    // transient state
    private boolean mSpeakStatus = false; 

    /**
     * speakMessage sets this to the id of the message it last queued for speech.
     */
    private long mLastMsgId;// MessageItem.getMessageId()

    // 0: none, 1: replying to the "address_number" extra, 2: opened from intent data
    private int mReplyState = 0;

    /**
     * The number from the "address_number" extra. initialize stores it when the reply state
     * becomes 1, and updateTitle then uses this number's contact name as the title.
     */
    private String mReplyAddress;

    private MessageListView mMsgListView;

    /**
     * Set whenever the adapter reports a data change. checkPendingNotification clears it only
     * after marking the conversation read while the window has focus, so later interactions do not
     * mark it read again.
     */
    private boolean mPossiblePendingNotification;

    /**
     * The list item child view handed over with message code 6.
     */
    private ImageView mImageView = null;

    private Conversation mConversation;   // The current conversation we are working on.

    private Intent mAddContactIntent;  // Transient Intent

    /**
     * ModalDialogAsyncTask creates it lazily, and onPause drops the reference through
     * clearPendingProgressDialog.
     */
    private ProgressDialog mProgressDialog;   // Used for various async operations

    /**
     * Footer inflated from esms_add_contact. initMessageList adds it, and updateTitle or
     * onActivityResult remove it once the single recipient no longer needs saving.
     */
    private View mSaveContactView;

    private TextView mSelecetContact;

    /**
     * Made non-focusable so it never brings up a keyboard here. A touch that ends on it opens the
     * reply activity instead (see onTouch).
     */
    private EditText mInputEditor;
    
    private ImageView mCallImage;
    
    private View mHorizontalLine;
    
    /**
     * After resetConfiguration this is true whatever the configuration's keyboard state, because
     * the computed value is overwritten straight away.
     */
    private boolean mIsKeyboardOpen;

    /**
     * The last orientation seen, kept so resetConfiguration can report whether it changed.
     */
    private boolean mIsLandscape;

    private boolean mSpeechInitFinshed = false;

    /**
     * Fetched from the application in onResume when null, and set back to null in onDestroy.
     */
    private TtsManager mTtsMger = null;

    /**
     * Sentinel from getMessageDate. undeliveredMessageDialog chooses the SMS-only wording for any
     * negative date.
     */
    private static final long NO_DATE_FOR_DIALOG = -1L;

    /**
     * Marks the message-list query, and lets startMsgListQuery cancel an earlier query that is
     * still pending before starting a new one.
     */
    private static final int MESSAGE_LIST_QUERY_TOKEN = 9527;

    /**
     * Delete token whose completion only refreshes the new-message indicator.
     */
    private static final int DELETE_MESSAGE_TOKEN = 9700;

    /**
     * Delete token whose completion finishes the activity. deleteMessage uses it when the list
     * holds exactly one message.
     */
    private static final int DELETE_MESSAGE_TOKEN_CLOSE = 9800;

    /**
     * Content URI strings for external video and image media, built once when the class loads.
     */
    private static final String mVideoUri = MediaStore.Video.Media.getContentUri("external").toString();

    private static final String mImageUri = MediaStore.Images.Media.getContentUri("external").toString();

    private ContentResolver mContentResolver;

    /**
     * Created in onCreate before initialize. startMsgListQuery and every delete depend on it
     * existing.
     */
    private BackgroundQueryHandler mBackgroundQueryHandler;

    /**
     * Built once by initMessageList. Query results replace its cursor, and onStop clears the
     * cursor.
     */
    public MessageListAdapter mMsgListAdapter;

    /**
     * This only logs TTS progress. onResume registers it with the TTS manager, and onPause clears
     * its pending messages and unregisters it.
     */
    private final Handler mSpeakMessageHandler = new Handler() {
        // Logs each TTS event with its payload at error level. No state changes here, and unknown
        // codes are only logged.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case TtsManager.MSG_TTS_BUFFER_ONERROR: {
                    Log.e(TAG, "MSG_TTS_BUFFER_ONERROR message: obj=" + msg.obj);
                    break;
                }
                case TtsManager.MSG_TTS_COMPLETED: {
                    Log.e(TAG, "MSG_TTS_COMPLETED message: obj=" + msg.obj);
                    break;
                }
                case TtsManager.MSG_TTS_BUFFER_ONSTART: {
                    Log.e(TAG, "MSG_TTS_BUFFER_ONSTART message: obj=" + msg.obj);
                    break;
                }
                case TtsManager.MSG_TTS_BUFFER_ONDONE: {
                    Log.e(TAG, "MSG_TTS_BUFFER_ONDONE message: obj=" + msg.obj);

                    break;
                }
                default:
                    Log.e(TAG, "Unknown message: " + msg.what);
            }

        }
    };

    /**
     * Receives item actions from the adapter, which gets this handler in initMessageList. Code 6
     * carries an ImageView and every other code carries a MessageItem in obj. The handler also
     * runs the delayed title refresh from onResume and the runnables posted by onUpdate.
     */
    private final Handler mMessageListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MessageItem msgItem = null;
            // 6: a list item child view was handed over
            if(msg.what == 6) {
                AppLog.e(TAG, "mMessageListItemHandler-MSG_LIST_ITEM_CHILD-");
                setImageView((ImageView)msg.obj);
            } else {
                // obj is cast straight to MessageItem, so for any code other than 6 a sender must
                // put a MessageItem (or null) there.
                msgItem = (MessageItem) msg.obj;
            }
            // Code 6 leaves msgItem null, so it skips the switch, and so does any message whose
            // obj is null.
            if(msgItem != null) {
                switch (msg.what) {
          
                    // Codes 1 and 2 are accepted and do nothing.
                    case 1:
                    case 2:
                        break;
                    // Code 4 asks for confirmation first. Only when the user accepts does
                    // deleteMessage run, with the item's URI and locked flag.
                    case 4:
                        new DeleteMessageListener(msgItem.mMessageUri, msgItem.mLocked);
                        confirmDeleteDialog(msgItem.mMessageUri, "", msgItem.mLocked);
                        break;
                    // Code 5 speaks the message only when the "tts" package check passes.
                    // Otherwise nothing happens.
                    case 5:
                        if (ApkManagerFactory.getApkManager().checkInstalledApk(MessageThreadList.this, 
                                "tts")) {
                            AppLog.w(TAG,
                                    "" + "getSpeakStatus(): " + getSpeakStatus());
                            speakMessage(msgItem);
                        }
                        break;
                    case 7:

                        forwardMessage(msgItem);
                        break;
                    // Code 8 resends the failed message on a background thread (see retryMessage).
                    case 8:

                        retryMessage(msgItem);
                        break;
                    // Code 9 reads the number from the message's data bundle. It keeps the
                    // add-contact intent in mAddContactIntent so onActivityResult can read the
                    // number back from it.
                    case 9:
                        String number = msg.getData().getString("number");
                        Log.e(TAG, "mMessageListItemHandler-number=" + number);
                        mAddContactIntent = new Intent();
                        mAddContactIntent = ConversationList.createAddContactIntent(number);
                        startActivityForResult(mAddContactIntent, REQUEST_CODE_ADD_CONTACT);
                        break;
                    default:
                        AppLog.w(TAG, "Unknown message: " + msg.what);
                        break;
                }
            }
        }
    };

    /**
     * A null part reports error -1, which handleAddAttachmentError shows as a short "failed to
     * add" toast for a picture.
     */
    private final MessageUtils.ResizeImageResultCallback mResizeImageCallback = new MessageUtils.ResizeImageResultCallback() {
        public void onResizeResult(PduPart part, boolean append) {
            if (part == null) {
                handleAddAttachmentError(-1, R.string.type_picture);
                return;
            }

            PduPersister.getPduPersister(MessageThreadList.this);

        }
    };

    /**
     * Registers this activity for contact updates, which arrive in onUpdate. initActivityState and
     * onResume call it, and onPause undoes it.
     */
    private void addRecipientsListeners() {
        Contact.addListener(this);
    }

    /**
     * Cancels the fixed-id notification and returns true only when the intent marks a failed
     * download. Any other intent leaves the notification alone.
     */
    public static boolean cancelFailedDownloadNotification(Intent intent, Context context) {
        if (MessagingNotification.isFailedToDownload(intent)) {
            MessagingNotification.cancelNotification(context, 135);
            return true;
        }
        return false;
    }

    /**
     * Same pattern for a failed delivery. initialize shows the undelivered toast only when this
     * returns true.
     */
    public static boolean cancelFailedToDeliverNotification(Intent intent, Context context) {
        if (MessagingNotification.isFailedToDeliver(intent)) {
            MessagingNotification.cancelNotification(context, 987);
            return true;
        }
        return false;
    }

    /**
     * Runs from onUserInteraction and when the window gains focus. Marking the conversation read
     * waits until data has changed and the window actually has focus.
     */
    private void checkPendingNotification() {
        if (mPossiblePendingNotification && hasWindowFocus()) {
            mConversation.markAsRead();
            mPossiblePendingNotification = false;
        }
    }

    /**
     * Drops the reference without dismissing the dialog, so ModalDialogAsyncTask makes a new one
     * next time.
     */
    private void clearPendingProgressDialog() {
        mProgressDialog = null;
    }

    /**
     * Starts from the configured maximum minus a 1024-byte reserve. When there is a slideshow it
     * subtracts the slideshow's current size and adds approximateDataSize back. For example, max
     * 307200, slideshow 100000, approximate 20000 gives 307200 - 1024 - 100000 + 20000 = 226176. A
     * null slideshow gives max - 1024.
     */
    public static long computeAttachmentSizeLimit(SlideshowModel slideShow,
            int approximateDataSize) {
        long messageSizeLimit = MmsConfig.getMaxMessageSize() - 1024;

        if (slideShow != null) {
            messageSizeLimit -= slideShow.getCurrentMessageSize();
            messageSizeLimit += approximateDataSize;
        }

        return messageSizeLimit;
    }

    /**
     * Platform dialog used by the DEL-key path. The negative button has no listener, so it only
     * dismisses, and the message wording depends on the locked flag.
     */
    private void confirmDeleteDialog(DialogInterface.OnClickListener listener, boolean locked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(locked ? R.string.confirm_delete_locked_message
                : R.string.confirm_delete_message);
        builder.setPositiveButton(R.string.delete, listener);
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * The CommonDialog variant used by list item code 4. Only the positive button starts
     * deleteMessage, and backing out or pressing "no" deletes nothing.
     */
    private void confirmDeleteDialog(final Uri uri,final String url ,final boolean locked){
        CommonDialog.Builder b = new CommonDialog.Builder(this, 1);
        b.setMessage(locked ? R.string.confirm_delete_locked_message
                : R.string.confirm_delete_message );
        b.setNegativeButton(R.string.no,null);
        b.setPositiveButton(R.string.menu_delete_messages, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 deleteMessage(uri, url, locked);
            }

        });
        b.show();
    }

    /**
     * A threadId of 0 or less attaches no data. initActivityState then falls back to the "address"
     * extra or a new conversation. forwardMessage and onTouch pass 0 and then replace the target
     * class name.
     */
    public static Intent createIntent(Context context, long threadId) {
        Intent intent = new Intent(context, MessageThreadList.class);

        if (threadId > 0) {
            intent.setData(Conversation.getUri(threadId));
        }

        return intent;
    }

    /**
     * Calls only when there is exactly one recipient and it is not an email address. ACTION_CALL
     * places the call directly to "tel:" plus that number.
     */
    private void dialRecipient() {
        if (isRecipientCallable()) {
            String number = "";
            if (getRecipients().size() > 0) {
                number = getRecipients().get(0).getNumber();
            }
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        }
    }

    /**
     * Runs the given runnable synchronously on the calling thread, so onKeyDown's finish happens
     * before it returns.
     */
    private void exitComposeMessageActivity(final Runnable exit) {

        exit.run();
    }

    /**
     * An SMS forward carries the body in "sms_body". Any other type gets a SendReq with the
     * forward prefix plus the subject and a copy of the slideshow, persisted as a draft, and its
     * URI goes in "msg_uri". If persisting returns null, a toast is shown and this activity stays
     * open. Otherwise ForwardMessageActivity starts and this one finishes.
     */
    private void forwardMessage(MessageItem msgItem) {
        Intent intent = createIntent(this, 0);

        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        intent.putExtra("forwarded_message_id", mConversation.getThreadId());

        if (msgItem.mType.equals("sms")) {
            intent.putExtra("sms_body", msgItem.mBody);
        } else {
            SendReq sendReq = new SendReq();
            String subject = getString(R.string.forward_prefix);
            if (msgItem.mSubject != null) {
                subject += msgItem.mSubject;
            }
            sendReq.setSubject(new EncodedStringValue(subject));
            sendReq.setBody(msgItem.mSlideshow.makeCopy(this));

            Uri uri = null;

            uri = MessageUtils.persist(this, sendReq, Telephony.Mms.Draft.CONTENT_URI,
                            true, false, null);
            if(uri == null){
                AppLog.e(TAG, "Failed to copy message: " + msgItem.mMessageUri);
                Toast.makeText(this, R.string.cannot_save_message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra("msg_uri", uri);

            intent.putExtra("subject", subject);

        }
        intent.setClassName(this,
                "com.android.MiEasyMode.ESMS.ui.ForwardMessageActivity");

        startActivity(intent);
        finish();
    }

    /**
     * Reads the "body" parameter from the query of a URI. For "smsto:123?body=Hi%20there&x=1" the
     * query is "body=Hi%20there&x=1", and its first part decodes to "Hi there". With no '?' or no
     * "body=" part the result is null. The first matching part wins, and URLDecoder also turns '+'
     * into a space.
     */
    private String getBody(final Uri u) {
        if (u == null) {
            return null;
        }

        String result = null;
        String schemeSpecific = u.getEncodedSchemeSpecificPart();

        if (schemeSpecific.contains("?")) {
            String query = schemeSpecific.substring(schemeSpecific.indexOf('?') + 1);
            String[] parts = query.split("&");
            for (String p : parts) {
                if (p.startsWith("body=")) {
                    try {
                        return URLDecoder.decode(p.substring(5), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
        return result;
    }

    private ImageView getImageView() {
        return mImageView;
    }

    private long getLastMsgId() {
        return mLastMsgId;
    }

    /**
     * Reads the date column of a single-row result and scales it by 1000, e.g. 1000 becomes
     * 1000000. A null URI, a null cursor or any row count other than 1 returns NO_DATE_FOR_DIALOG.
     * The cursor is closed on every path that opened it.
     */
    private long getMessageDate(Uri uri) {
        if (uri != null) {
            Cursor cursor = SqliteWrapper.query(this, mContentResolver,
                    uri, new String[] { Telephony.Mms.DATE }, null, null, null);

            if (cursor != null) {
                try {
                    if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                        return cursor.getLong(0) * 1000L;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return NO_DATE_FOR_DIALOG;
    }

    /**
     * Delegates to mConversation, so nothing may call it before initActivityState has set the
     * conversation.
     */
    private ContactList getRecipients() {
        return mConversation.getRecipients();
    }

    private String getReplyAddress() {
        return mReplyAddress;
    }

    private int getReplyState() {
        return mReplyState;
    }

    private String getResourcesString(int id, String arg) {

        return getResources().getString(id, arg);
    }

    private boolean getSpeakStatus() {
        return mSpeakStatus;
    }

    /**
     * finish only marks the activity as finishing, so the conversation list is still started after
     * it.
     */
    private void goToConversationList() {
        finish();
        Intent conversationListIntent = new Intent(MessageThreadList.this,ConversationList.class);
        startActivity(conversationListIntent);
    }

    /**
     * Error 0 means no error and shows nothing. The rest runs on the UI thread so callers on any
     * thread can use it. -1 shows only a toast. -2, -3 and -4 show an error dialog with their own
     * title and message. Any other nonzero code throws inside the posted runnable, not in the
     * caller.
     */
    private void handleAddAttachmentError(final int error, final int mediaTypeStringId) {
        if (error == 0) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                Resources res = getResources();
                String mediaType = res.getString(mediaTypeStringId);
                String title, message;

                switch(error) {
                    case -1:
                        String mediaTooLarge = res.getString(R.string.failed_to_add_media, mediaType);
                        Toast.makeText(MessageThreadList.this, mediaTooLarge, Toast.LENGTH_SHORT).show();
                        return;
                    case -2:
                        title = res.getString(R.string.exceed_message_size_limitation, mediaType);
                        message = res.getString(R.string.failed_to_add_media, mediaType);
                        break;
                    case -3:
                        title = res.getString(R.string.unsupported_media_format, mediaType);
                        message = res.getString(R.string.select_different_media, mediaType);
                        break;
                    case -4:
                        title = res.getString(R.string.failed_to_resize_image);
                        message = res.getString(R.string.resize_image_error_information);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown error " + error);
                }

                MessageUtils.showErrorDialog(MessageThreadList.this, title, message);
            }
        });
    }

    /**
     * When "forwarded_message" is set, the list cursor is cleared and the method returns true. The
     * "msg_uri" extra is only logged here. initialize treats a true result as a forwarded start.
     */
    private boolean handleForwardedMessage() {
        Intent intent = getIntent();
        // If this is a forwarded call, it will contain either SMS_BODY or an
        // Mms message URI.
        if (intent.getBooleanExtra("forwarded_message", false)) {
            Uri forwardedMessageUri = intent.getParcelableExtra("msg_uri");
            if (Log.isLoggable("ESMS:app", Log.DEBUG)) {
                log("" + forwardedMessageUri);
            }
            mMsgListAdapter.changeCursor(null);

            return true;
        }
        return false;
    }

    /**
     * Returns false on every path, so in initialize only handleForwardedMessage can mark a fresh
     * start as forwarded.
     */
    private boolean handleSendIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            intent.getType();
            intent.getAction();
        }
        return false;
    }

    /**
     * Chooses the conversation in this order: recipients from the saved bundle, then a positive
     * "thread_id" extra, then the intent data, then the "address" extra, and finally a new
     * conversation. The saved-state path also changes the intent action to VIEW. Both branches
     * register the contact listener and read exit_on_sent.
     */
    private void initActivityState(Bundle bundle) {
        Intent intent = getIntent();
        if (bundle != null) {
            setIntent(getIntent().setAction(Intent.ACTION_VIEW));
            String recipients = bundle.getString("recipients");
            mConversation = Conversation.get(MessageThreadList.this,
                    ContactList.getByNumbers(recipients, false, true), false);
            addRecipientsListeners();
            mExitOnSent = bundle.getBoolean("exit_on_sent", false);
        } else {
            long threadId = intent.getLongExtra("thread_id", 0);
            if (threadId > 0) {
                mConversation = Conversation.get(MessageThreadList.this, threadId, false);
            } else {
                Uri intentData = intent.getData();
                if (intentData != null) {
                    mConversation = Conversation.get(MessageThreadList.this, intentData, false);
                    log("get mConversation intentData " + " intent.getAction()= "
                            + intent.getAction() + " intent.getScheme()= " + intent.getScheme());
                    // Opening from intent data with any action sets reply state 2, which lets the
                    // "esms_name" extra supply the title in updateTitle.
                    if (intent.getAction() != null) {
                           setReplyState(2);                    
                    }
                } else {
                    final String address = intent.getStringExtra("address");
                    if (!TextUtils.isEmpty(address)) {
                        mConversation = Conversation.get(MessageThreadList.this,
                                ContactList.getByNumbers(address, false, true), false);
                    } else {
                        mConversation = Conversation.createNew(MessageThreadList.this);
                    }
                }
            }
            addRecipientsListeners();
            mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);
        }
    }

    /**
     * The null check makes this run once. A re-initialize from onNewIntent keeps the same adapter
     * and footer. The highlight pattern is a word boundary plus the quoted text, case-insensitive,
     * so "cat" matches "Cat food" but not "concat".
     */
    private void initMessageList() {
        if (mMsgListAdapter != null) {
            return;
        }

        String highlightString = getIntent().getStringExtra("highlight");
        Pattern highlight = highlightString == null
            ? null
            : Pattern.compile("\\b" + Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);
        mMsgListAdapter = new MessageListAdapter(this, null, mMsgListView, true, highlight);
        mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
        mMsgListAdapter.setMsgListItemHandler(mMessageListItemHandler);
        // The footer goes on before setAdapter, because ListView on older platform releases
        // accepts footers only before an adapter is set.
        mMsgListView.addFooterView(mSaveContactView);
        mMsgListView.setAdapter(mMsgListAdapter);
        mMsgListView.setItemsCanFocus(false);
        mMsgListView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up views in the content layout, so it must run after setContentLayout in onCreate and
     * before initialize, which uses the list and title views.
     */
    private void initResourceRefs() {
        mMsgListView = (MessageListView) getContentLayout().findViewById(R.id.history);
        mMsgListView.setDivider(null);  // no divider so we look like IM conversation.
        mMsgListView.setClipToPadding(false);
        mMsgListView.setClipChildren(false);
        
        mSelecetContact = (TextView) getContentLayout().findViewById(R.id.selecet_contact);
        mInputEditor = (EditText) getContentLayout().findViewById(R.id.input_text_editor);
        mInputEditor.setOnTouchListener(this);
        mInputEditor.setFocusable(false);
        
        mCallImage = (ImageView) getContentLayout().findViewById(R.id.call_pic);
        mCallImage.setOnClickListener(this);
        mHorizontalLine = getContentLayout().findViewById(R.id.horizontal_line);
        
       
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent. It exists only as the list footer and is also wired to
        // onClick.
        mSaveContactView = inflater.inflate(R.layout.esms_add_contact, null);
        mSaveContactView.setOnClickListener(this);
    }

    /**
     * True only for exactly one recipient that is not an email address. Both dialing and the call
     * check depend on this.
     */
    private boolean isRecipientCallable() {
        ContactList recipients = getRecipients();
        return (recipients.size() == 1 && !recipients.containsEmail());
    }

    /**
     * Prefixes the log line with the thread id and the method name at stack frame index 3 of the
     * current trace, which is meant to be the caller of log.
     */
    public static void log(String logMsg) {
        Thread current = Thread.currentThread();
        StackTraceElement[] stack = current.getStackTrace();
        AppLog.d(TAG,"[" + current.getId() + "] ["
                + stack[3].getMethodName() + "] " + logMsg);
    }

    private void onKeyboardStateChanged(boolean isKeyboardOpen) {

    }

    private void removeRecipientsListeners() {
        Contact.removeListener(this);
    }

    /**
     * Returns true only when the orientation differs from the stored one, and updates the stored
     * value when it does. mIsLandscape starts false, so the first call from onCreate returns true
     * only in landscape.
     */
    private boolean resetConfiguration(Configuration config) {
        mIsKeyboardOpen = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;

        mIsKeyboardOpen = true;

        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (mIsLandscape != isLandscape) {
            mIsLandscape = isLandscape;
            return true;
        }
        return false;
    }

    /**
     * Dispatches by message type. Types other than "sms" and "mms", and a null item, do nothing.
     * Both retries run on new plain threads.
     */
    private void retryMessage(final MessageItem msgItem) {
        if(msgItem != null){
            if ("sms".equals(msgItem.mType)) {
                LogTag.error(TAG, "CALL RETYRSMS");
                retrySms(msgItem);
            } else if ("mms".equals(msgItem.mType)) {
                retryMms(msgItem);
            }
        }
    }

    private void retryMms(final MessageItem msgItem) {
        LogTag.error(TAG, "call the retryMms to resend");
        new Thread(new Runnable() {
            public void run() {
                retrysendMmsWorker(msgItem);
            }
        }).start();
    }

    private void retrySms(final MessageItem msgItem) {
        if (msgItem != null) {
            LogTag.error(TAG, "call the retrysms to resend");
            new Thread(new Runnable() {
                public void run() {
                    retrysendSmsWorker(msgItem);
                }
            }).start();
        }
    }

    /**
     * Runs on a background thread. It finds the pending-message row for this protocol and message
     * id, resets err_type, retry_index and due_time to 0, sends the stored MMS again in the
     * current thread and then starts a new list query. An empty cursor makes getLong throw, and
     * that exception, like any other, is only logged. The cursor is closed in finally.
     */
    private void retrysendMmsWorker(MessageItem msgItem) {
        Uri mmsUri = Uri.parse("content://mms");
        long msgId = msgItem.mMsgId;
        long threadId = this.mConversation.getThreadId();
        Uri contentUri = ContentUris.withAppendedId(mmsUri, msgId);
        String type = msgItem.mType;
        MessageSender sender = new MmsMessageSender(this, contentUri, 0);
        Cursor cursor = null;
        try {
            Uri.Builder builder = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("protocol", type);
            builder.appendQueryParameter("message", Long.toString(msgId));
            ContentResolver cr = getContentResolver();
            cursor = SqliteWrapper.query(this, cr, builder.build(), null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int errorType = 0;
                ContentValues values = new ContentValues(3);
                values.put("err_type", errorType);
                values.put("retry_index", 0);
                values.put("due_time", 0);
                long id = cursor.getLong(cursor
                        .getColumnIndexOrThrow("_id"));
                ContentResolver resolver = this.getContentResolver();
                Uri uri = Telephony.MmsSms.PendingMessages.CONTENT_URI;
                String selection = "_id=" + id;
                resolver.update(uri, values, selection, null);
                sender.sendMessage(threadId);
                startMsgListQuery();
            }
        } catch (Exception e) {
            LogTag.error(TAG, "Failed to send message: " + contentUri
                    + ", threadId=" + threadId, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Sends a new SMS with the same body to the item's single address in the current thread. Only
     * after that does it delete the old row by id and query the list again, so if sending throws,
     * the original row stays and the error is logged.
     */
    private void retrysendSmsWorker(MessageItem msgItem) {
        try {
            Uri smsUri = Uri.parse("content://sms");
            long msgId = msgItem.mMsgId;
            long threadId = this.mConversation.getThreadId();
            String body = msgItem.mBody;
            String[] dests = { msgItem.mAddress };
            try {
                MessageSender sender = new SmsMessageSender(this, dests, body,
                        threadId);
                sender.sendMessage(-1);
                Uri contentUri = ContentUris.withAppendedId(smsUri, msgId);
                SqliteWrapper.delete(this, getContentResolver(), contentUri,
                        null, null);
                startMsgListQuery();
            } catch (Exception e) {
                LogTag.error(TAG, "Failed to send SMS message, threadId="
                        + threadId, e);
            }
        } finally {
        }
    }

    /**
     * The task runs on AsyncTask's background thread. onPostExecute dismisses the shared dialog if
     * it is showing.
     */
    private void runAsyncWithDialog(final Runnable bgTask, int progressDialogStringId) {
        new ModalDialogAsyncTask(progressDialogStringId).execute(bgTask);
    }

    private void sanityCheckConversation() {
    }

    private void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    private void setLastMsgId(long laseMsgId) {
        AppLog.v(TAG, "setLastMsgId: Enter  laseMsgId=" + laseMsgId);
        mLastMsgId = laseMsgId;
    }

    private void setReplyAddress(String address) {
        AppLog.v(TAG, "setReplyState: Enter  address=" + address);
        mReplyAddress = address;
    }

    private void setReplyState(int state) {
        AppLog.v(TAG, "setReplyState: Enter  replyState=" + state);
        mReplyState = state;
    }

    private void setSpeakStatus(boolean speakStatus) {
        AppLog.v(TAG, "setSpeakStatus: Enter  speakStatus=" + speakStatus);
        mSpeakStatus = speakStatus;
    }

    /**
     * MMS text is the subject followed directly by the body, so subject "Hi" and body "there" are
     * spoken as "Hithere". SMS uses the body. Any other type uses the subject alone. Nothing is
     * spoken when the text is empty or no TTS manager is set. The utterance id is the message id,
     * and QUEUE_ADD queues after any speech already playing.
     */
    private void speakMessage(MessageItem msgItem) {
        AppLog.e(TAG, "speakMessage: Enter mSpeechInitFinshed=" + mSpeechInitFinshed);
        String messageBody = "";
        if (msgItem.mType.equals("mms")) {
            if (TextUtils.isEmpty(msgItem.mSubject)) {
                messageBody = "";
            } else {
                messageBody = msgItem.mSubject;
            }
            if (!TextUtils.isEmpty(msgItem.mBody)) {
                messageBody += msgItem.mBody;
            }
        } else {
            if (msgItem.mType.equals("sms")) {
                messageBody = msgItem.mBody;
            } else {
                messageBody = messageBody + msgItem.mSubject;
            }
        }
        if (!TextUtils.isEmpty(messageBody)) {
            AppLog.e(TAG, "speakMessage: messageBody= " + messageBody);
            if (mTtsMger != null) {
                Log.e(TAG, "mTtsManager != null");
                setLastMsgId(msgItem.getMessageId());
                HashMap<String, String> messageStatusCallbacks = new HashMap<String, String>();
                messageStatusCallbacks.put("utteranceId", String.valueOf(msgItem.getMessageId()));

                mTtsMger.setOnUtteranceCompletedListener();
                mTtsMger.speak(messageBody, TextToSpeech.QUEUE_ADD, messageStatusCallbacks);
            }
        }
    }

    /**
     * A conversation without a URI, such as a new one, skips the query. The cookie is the thread
     * id, so onQueryComplete can drop a result that belongs to a conversation the activity has
     * since switched away from.
     */
    private void startMsgListQuery() {
        Uri conversationUri = mConversation.getUri();

        if (conversationUri == null) {
            log("##### startMsgListQuery: conversationUri is null, bail!");
            return;
        }

        long threadId = mConversation.getThreadId();
        if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
            log("startMsgListQuery for " + conversationUri + ", threadId=" + threadId);
        }

        // Cancelling first means at most one list query is pending, so an older result cannot
        // overwrite a newer one.
        mBackgroundQueryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
        try {
            mBackgroundQueryHandler.startQuery(MESSAGE_LIST_QUERY_TOKEN, threadId,
                    conversationUri, MessageListAdapter.PROJECTION, null, null, 
                    null);
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(MessageThreadList.this, e);
        }
    }

    /**
     * Walks the view tree depth first, detaching background drawable callbacks and removing
     * children. AdapterView throws UnsupportedOperationException from removeAllViews, and that is
     * swallowed so the walk continues.
     */
    private void unbindDrawables(View view) {  
        if (view.getBackground() != null) {  
            view.getBackground().setCallback(null);  
        }  
        if (view instanceof ViewGroup) {  
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {  
                unbindDrawables(((ViewGroup) view).getChildAt(i));  
            }  
            try {
                ((ViewGroup) view).removeAllViews();  
            } catch(UnsupportedOperationException e){
                
            }
        }  
    }

    /**
     * Loops up to the adapter count but reads getChildAt, which only holds the visible rows.
     * Indexes past them return null and fail the instanceof check. The loop stops at the first row
     * whose id string matches.
     */
    private void updateSpeechIcon(String messageId) {

        AppLog.e(TAG, "updateSpeechIcon     enter--");
        if (!TextUtils.isEmpty(messageId)) {

            ListView listView = mMsgListView;
            int cnt = listView.getCount();

            AppLog.e(TAG, "updateSpeechIcon     count=" + cnt);
            for (int i = 0; i < cnt; i++) {
                View child = listView.getChildAt(i);
                long msgId = 0;

                if (child instanceof MessageListItem) {
                    msgId = ((MessageListItem) child).getMsgId();
                    AppLog.e(TAG, "updateSpeechIcon     messageId=" + msgId + " msgId="
                            + messageId);
                    if (messageId.equals(String.valueOf(msgId))) {
                        AppLog.e(TAG, "updateSpeechIcon   setSpeakIcon(true =" );
                        ImageView speakImage = (ImageView) child.findViewById(R.id.speak_image);
                        return;
                    }
                }
            }
        }
    }

    /**
     * With 0 recipients the title is "new message". With 1 it is the contact name. With more it is
     * the names joined by ", ". Reply state 1 with one recipient takes the name of the
     * reply-address contact, and reply state 2 lets a non-empty "esms_name" extra override the
     * title.
     */
    private void updateTitle(ContactList list) {
        Contact contact=null;
        String title = null;
        String subTitle = null;
        ContactList recipients = list;

        int cnt = recipients.size();

        AppLog.e(TAG, "----updateTitle()---------cnt=" + cnt);

        switch (cnt) {
            case 0: {
                String recipient = null;
                if (TextUtils.isEmpty(recipient)) {
                    title = getString(R.string.new_message);
                }
                break;
            }
            case 1: {
                title = list.get(0).getName();
                final String number = list.get(0).getNumber();
                contact=list.get(0);
                if (title.equals(number)) {
                    subTitle = null;
                } else {                 
                    subTitle = PhoneNumberUtils.formatNumber(number, number,
                        LauncherApplication.getApplication().getCurrentCountryIso());
                }
                break;
            }
            default: {

                title = recipients.formatNames(", ");
                subTitle = getResources().getQuantityString(R.plurals.recipient_count, cnt, cnt);
                break;
            }

        }
        if (!TextUtils.isEmpty(subTitle)) {

        }
        if (getReplyState() == 1 && (cnt == 1)) {
            contact = Contact.get(getReplyAddress(), true);
            title = contact.getName();
        }
        if (getReplyState() == 2 && (cnt == 1)) {
            String smsName = getIntent().getStringExtra("esms_name");
            if (!TextUtils.isEmpty(smsName)) {
                title = smsName;
            }
        }

        AppLog.e(TAG, "---updateTitle()----------mContactStr=" + title);
        // The save-contact footer survives only for a single recipient who is not in the contacts
        // database while the reply state is 0. Every other case removes it.
        if (cnt == 1) {
            mSelecetContact.setText(title);
            if(null == contact||contact.existsInDatabase()||getReplyState()!=0){
                mMsgListView.removeFooterView(mSaveContactView);
            }
        } else {
            mSelecetContact.setText(title);
            mMsgListView.removeFooterView(mSaveContactView);
        }
    }
    
    /**
     * The PDU cache entry is purged before the asynchronous delete so a cached copy is not shown
     * again. A locked message is deleted with no selection. Otherwise "locked=0" limits the delete
     * to unlocked rows.
     */
    public void deleteMessage(Uri uri,String url,boolean locked)
    {
    	AppLog.e(TAG, "onDeleteComplete()----- mMsgListView.getChildCount()="
                + mMsgListView.getChildCount());
        // If the list holds exactly one message, the close token is used and the activity
        // finishes right away. Deleting the last message does not leave an empty screen.
        final int token = mMsgListAdapter.getCount() == 1 
                ? DELETE_MESSAGE_TOKEN_CLOSE : DELETE_MESSAGE_TOKEN; 

        PduCache.getInstance().purge(uri);
        mBackgroundQueryHandler.startDelete(token,
                null, uri, locked ? null : "locked=0", null);

        if (mMsgListAdapter.getCount() == 1) {
            finish();
        } 
    }
    
    /**
     * Shows nothing once the activity is finishing. The wording is: all messages when threads is
     * null, the named form for one thread with a display name, or a plural count otherwise.
     * Accepting hands the threads, the deleteAll flag and the handler to
     * ConversationList.deleteMessage.
     */
    public void deleteThreadDialog(final AsyncQueryHandler handler, final Collection<Long> threads,
            final boolean deleteAll, String displayName){
        if (isFinishing()) {
            Log.d(TAG, "deleteThreadDialog  composeActivity is finishing, will stop showing alert dialog.");
            return;
        }
        CommonDialog.Builder b = new CommonDialog.Builder(this, 1);
        if(threads == null) {
            b.setMessage(R.string.confirm_delete_all_messages);
        } else {
            int cnt = threads.size();
            if (cnt == 1 && !TextUtils.isEmpty(displayName)) {
                b.setMessage(getString(R.string.confirm_delete_number_message, displayName));
            } else {
                b.setMessage(getResources().getQuantityString(R.plurals.confirm_delete_conversation, cnt, cnt));
            }
        }
        b.setNegativeButton(R.string.no, null);
        b.setPositiveButton(R.string.delete_all_messages, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConversationList.deleteMessage(MessageThreadList.this,threads, deleteAll, handler);
            }
            
        });
        b.show();
    }
    
    /**
     * Order matters. Conversation state comes first, then the notification checks, then the
     * adapter, and the forwarded check only on a fresh start. Then, for a conversation without a
     * thread id, the keyboard is shown and an "address_number" extra puts the activity in reply
     * state 1. The title is set last.
     */
    public void initialize(Bundle savedInstanceState, long originalThreadId) {
        initActivityState(savedInstanceState);

        // A re-initialize from onNewIntent passes the previous thread id, and only a non-zero one
        // equal to the new thread logs a possible recipient mismatch.
        if (originalThreadId != 0 && originalThreadId == mConversation.getThreadId()) {
            LogTag.warnPossibleRecipientMismatch("MessageThreadList.initialize: " +
                    " threadId didn't change from: " + originalThreadId, this);
        }

        log("savedInstanceState = " + savedInstanceState +
                " intent = " + getIntent() +
                " mConversation = " + mConversation);

        if (cancelFailedToDeliverNotification(getIntent(), this)) {
            // getMessageDate(null) returns NO_DATE_FOR_DIALOG, so this toast always uses the
            // SMS-only wording.
            undeliveredMessageDialog(getMessageDate(null));
        }

        cancelFailedDownloadNotification(getIntent(), this);

        initMessageList();

        boolean isForwardedMessage = false;

        if (savedInstanceState == null && (handleSendIntent() || handleForwardedMessage())) {
            isForwardedMessage = true;
        }

        if (!isForwardedMessage) {}

        if (mConversation.getThreadId() <= 0) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            final String address = getIntent().getStringExtra("address_number");
            if (!TextUtils.isEmpty(address)) {
                // A non-empty address yields at least one contact, so get(0) has an element to
                // read.
                Contact contact = ContactList.getByNumbers(address, false, true).get(0);
                final String name = contact.getName();
                log("initialize()  name=" + name);
                setReplyState(1);
                setReplyAddress(address);
            }
        }

        onKeyboardStateChanged(mIsKeyboardOpen);
        if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
            log("initialize() --, mConversation=" + mConversation.toString()
                    + " getReplyState=" + getReplyState());
        }
        updateTitle(mConversation.getRecipients());
    }

    public void loadMessageContent() {
        startMsgListQuery();
    }

    /**
     * Starts the dialog-mode activity in a new task with a fixed SMS URI extra.
     */
    public void notifyNewSmsDialogTest() {
        AppLog.d(TAG, "notifyNewSmsDialog()-----------at launcher");
        Intent intent = new Intent("com.android.MiEasyMode.ESMS.dialogmode.NEWMSGNOTIFY");
        intent.putExtra("com.android.MiEasyMode.ESMS.transaction.new_msg_uri", "content://sms/3");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * The result code is not checked. For an add-contact request the number comes from the launch
     * intent kept in mAddContactIntent, not from data. The contact is reloaded, and the footer is
     * removed if the contact now exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String number;
        Contact contact;

        switch (requestCode) {
            case REQUEST_CODE_INSERT_CONTACT_TEXT:
                break;
            case REQUEST_CODE_ADD_CONTACT:

                if (mAddContactIntent == null) {
                } else {
                    number = mAddContactIntent.getStringExtra("Key_number");
                    if (number == null) {
                        number = mAddContactIntent.getStringExtra("Key_number");
                    }
                    if (number != null) {
                        contact = Contact.get(number, false);
                        if (contact != null) {
                            contact.reload();
                        }
                        if (contact != null && contact.existsInDatabase()) {
                            mMsgListView.removeFooterView(mSaveContactView);
                        }
                    }
                }

                break;
            case REQUEST_CODE_PICK:
                break;

            default:
                break;
        }
    }

    public void onAttachmentChanged() {
    }

    /**
     * On the UI thread, reports the error as a picture error and then starts a new list query
     * through onMessageSent.
     */
    public void onAttachmentError(final int error) {
        runOnUiThread(new Runnable () {
            public void run () {
                handleAddAttachmentError(error, R.string.type_picture);
                onMessageSent();
            }
        });
    }

    @Override
    protected void onBottomMenuItemClick(int menuId) {
    }

    /**
     * The call image dials. The footer starts the add-contact flow only for zero or one recipient
     * whose number is not yet a saved contact.
     */
    @Override
    public void onClick(View v) {
        if (v == mCallImage) {
            dialRecipient();
        } 
        else if (v == mSaveContactView) {
            // With several recipients there is no single number to save, so the click is ignored.
            if (getRecipients().size() > 1) {
                return;
            } else {
                String number = "";
                if (getRecipients().size() > 0) {
                    number = getRecipients().get(0).getNumber();
                }
                Contact contact = Contact.get(number, false);
                if (getReplyState() == 1) {
                    Contact.get(getReplyAddress(), true);
                }
                if (contact.existsInDatabase()) {
                    //could do nothing
                } else {
                    mAddContactIntent = new Intent();
                    mAddContactIntent = ConversationList.createAddContactIntent(number);
                    startActivityForResult(mAddContactIntent, REQUEST_CODE_ADD_CONTACT);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onKeyboardStateChanged(mIsKeyboardOpen);
    }

    /**
     * initResourceRefs must come before initialize, which needs the list and title views. The
     * query handler must exist before onStart queries.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetConfiguration(getResources().getConfiguration());
        
        setContentLayout(R.layout.esms_thread_list_activity);

        setProgressBarVisibility(false);

        initResourceRefs();
        mContentResolver = getContentResolver();
        mBackgroundQueryHandler = new BackgroundQueryHandler(mContentResolver);
        initialize(savedInstanceState, 0);
    }

    @Override
    protected void onCreateMiOptionsMenu() {
    }

    /**
     * Unbinding happens after super.onDestroy and walks the whole root view. System.gc only
     * requests a collection.
     */
    @Override
    protected void onDestroy() {
        mTtsMger = null;
        
        super.onDestroy();

        unbindDrawables(getContentLayout().findViewById(R.id.RootView));
        
        System.gc();
    }

    /**
     * Back resets the reply state and finishes, and the key is consumed. DEL on a focused list
     * with a selected row asks to delete that row, built from its id, type and locked columns.
     * Every other case falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                setReplyState(0);
                exitComposeMessageActivity(new Runnable() {
                    public void run() {
                        finish();
                    }
                });

                return true;
            }
            case KeyEvent.KEYCODE_DEL: {
                if ((mMsgListAdapter != null) && mMsgListView.isFocused()) {
                    Cursor cursor;
                    try {
                        // The selected item can be a non-Cursor object, such as the footer's
                        // entry, so a ClassCastException falls back to default key handling.
                        cursor = (Cursor) mMsgListView.getSelectedItem();
                    } catch (ClassCastException e) {
                        AppLog.e(TAG, "Unexpected ClassCastException.", e);
                        return super.onKeyDown(keyCode, event);
                    }

                    if (cursor != null) {
                        boolean locked = cursor.getInt(MessageListAdapter.COLUMN_LOCKED) != 0;
                        confirmDeleteDialog(new DeleteMessageListener(
                                cursor.getLong(MessageListAdapter.COLUMN_ID),
                                cursor.getString(MessageListAdapter.COLUMN_MSG_TYPE), locked),
                                locked);
                        return true;
                    }
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onMaxPendingMessagesReached() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MessageThreadList.this, R.string.too_many_unsent_mms,
                        Toast.LENGTH_LONG).show();
            }
        });

    }

    public void onMessageSent() {
        AppLog.e(TAG, "onMessageSent() enter");
        startMsgListQuery();
    }

    /**
     * setIntent comes first so that initialize and getIntent see the new intent. The new
     * conversation counts as the same when it equals the current one and either the thread ids
     * match or the current one has no thread yet. In that case a thread-less current conversation
     * is replaced and marked read. Otherwise everything is re-initialized. Either way the list is
     * queried again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        boolean sameThread = false;

        long originalThreadId = mConversation.getThreadId();
        long threadId = intent.getLongExtra("thread_id", 0);
        Conversation conversation;
        Uri intentData = intent.getData();
        if (threadId > 0) {
            conversation = Conversation.get(this, threadId, false);
        } else {
            if (mConversation.getThreadId() == 0) {

            }
            // Without a positive thread_id the conversation comes from the intent data, which may
            // be null.
            conversation = Conversation.get(MessageThreadList.this, intentData, false);
        }
        if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
            log("onNewIntent: data=" + intentData + ", thread_id extra is " + threadId
                    + ", new conversation=" + conversation + ", mConversation=" + mConversation);
        }

        if ((conversation.getThreadId() == mConversation.getThreadId() || mConversation
                .getThreadId() == 0) && conversation.equals(mConversation)) {
            sameThread = true;
        }

        conversation.blockMarkAsRead(true);

        if (sameThread) {

            log("onNewIntent: same conversation");
            if (mConversation.getThreadId() == 0) {
                mConversation = conversation;
            }
            mConversation.markAsRead();
        } else {
            if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
                log("onNewIntent: different conversation");
            }
            initialize(null, originalThreadId);
        }
        loadMessageContent();
    }

    @Override
    protected void onOptionMenuItemClick(int menuID) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return true;
        }
    }

    /**
     * Drops queued TTS messages, stops speech, detaches the TTS handler and unregisters the
     * contact listener, all of which onResume sets up again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mSpeakMessageHandler != null)
            mSpeakMessageHandler.removeCallbacksAndMessages(null);
        if (mTtsMger != null) {
            mTtsMger.stop();
            mTtsMger.setHander(null);
        }

        removeRecipientsListeners();

        clearPendingProgressDialog();

    }

    @Override
    protected void onPrepareMiOptionsMenu() {
    }

    public void onProtocolChanged(final boolean convertingToMms) {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Fetches the TTS manager lazily and attaches the handler. The title refresh is posted with a
     * 100 ms delay on the item handler, so it runs on the main thread after resume finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mTtsMger == null) {
            mTtsMger = LauncherApplication.getApplication().getTtsManager();
        }
        if(mTtsMger != null){
            mTtsMger.setHander(mSpeakMessageHandler);
        }
        addRecipientsListeners();
        if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
            log("update title, mConversation=" + mConversation.toString());
        }
        mMessageListItemHandler.postDelayed(new Runnable() {
            public void run() {
                ContactList recipients = getRecipients();
                updateTitle(recipients);
            }
        }, 100);
    }

    /**
     * Saves only the serialized recipients, and exit_on_sent only when true. initActivityState
     * rebuilds the conversation from these numbers, not from a thread id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("recipients", getRecipients().serialize());

        if (mExitOnSent) {
            outState.putBoolean("exit_on_sent", mExitOnSent);
        }

    }

    /**
     * Blocks automatic mark-as-read before the query starts. onQueryComplete unblocks it and marks
     * the conversation read once the messages are shown.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mConversation.blockMarkAsRead(true);
        mConversation.markAsRead();

        loadMessageContent();

        log("onStart() -, mConversation=" + mConversation.toString() + "getReplyState="
                + getReplyState());
    }

    /**
     * Unblocks and marks read, then releases the cursor, so the list stays empty until the next
     * onStart query.
     */
    @Override
    protected void onStop() {
        super.onStop();

        mConversation.blockMarkAsRead(false);

        mConversation.markAsRead();

        if (mMsgListAdapter != null) {
            mMsgListAdapter.changeCursor(null);
        }

        if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
            log("save draft");
        }

    }

    /**
     * Only a touch that ends (ACTION_UP) on the input editor opens ReplayMessageActivity, passing
     * the first recipient's number as "address_number", or "" with no recipients. The event is
     * still given to the view, and its result is returned.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean state = v == mInputEditor ? true : false;
        AppLog.e(TAG, "onFocusChange()    state=" + state + " event.getAction()="
                + event.getAction());
        if (state) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Intent intent = createIntent(this, 0);
                final String number = getRecipients().size() > 0 ? getRecipients().get(0).getNumber() : "";
                intent.putExtra("address_number", number);                
                intent.setClassName(this,
                        "com.android.MiEasyMode.ESMS.ui.ReplayMessageActivity");
                startActivity(intent);
            }
        }
        return v.onTouchEvent(event);
    }
    
    /**
     * Contact updates can arrive off the UI thread, so the work is posted to the item handler
     * before the title and list are refreshed.
     */
    @Override
    public void onUpdate(final Contact updated) {
        mMessageListItemHandler.post(new Runnable() {
            public void run() {
                ContactList recipients = getRecipients();
                if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
                    log("[CMA] onUpdate contact updated: " + updated);
                    log("[CMA] onUpdate recipients: " + recipients);
                }
                updateTitle(recipients);
                mMsgListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onUserInteraction() {
        checkPendingNotification();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            checkPendingNotification();
        }
    }

    /**
     * A missing target activity is logged instead of crashing. Callers cannot tell whether the
     * launch happened.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {

            super.startActivityForResult(intent, requestCode);
            return;
        } catch (ActivityNotFoundException e) {
        }
        AppLog.e(TAG, "Failed to startActivityForResult: " + intent);
    }

    /**
     * A non-negative date is formatted into the message text. Any negative date uses the SMS-only
     * wording.
     */
    void undeliveredMessageDialog(long date) {
        Toast.makeText(
                this,
                date >= 0 ? getString(R.string.undelivered_msg_dialog_body,
                        MessageUtils.formatTimeStampString(this, date))
                        : getString(R.string.undelivered_sms_dialog_body), Toast.LENGTH_LONG).show();
    }

    /**
     * A content change starts a new list query. A data-set change only flags that
     * checkPendingNotification should mark the conversation read.
     */
    private final MessageListAdapter.OnDataSetChangedListener mDataSetChangedListener =
        new MessageListAdapter.OnDataSetChangedListener() {
            public void onContentChanged(MessageListAdapter adapter) {
                   startMsgListQuery();
            }

            public void onDataSetChanged(MessageListAdapter adapter) {
                mPossiblePendingNotification = true;
            }
    };

    /**
     * Created on the main thread in onCreate, so its completion callbacks run on the main thread
     * and can touch views.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        /**
         * Token 1801 zeroes the message count and falls through to the indicator update, then
         * re-initializes the contact and conversation caches and finishes. DELETE_MESSAGE_TOKEN
         * only updates the indicator, and the close token finishes.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
                case 1801:
                    mConversation.setMessageCount(0);
                    // fall through
                case DELETE_MESSAGE_TOKEN:
                    MessagingNotification.nonBlockingUpdateNewMessageIndicator(MessageThreadList.this,
                            false, false);
                    break;
                case DELETE_MESSAGE_TOKEN_CLOSE:
                    finish();
                    break;
            }
            if (token == 1801) {

                Contact.init(MessageThreadList.this);
                Conversation.init(MessageThreadList.this);
                finish();
            }
        }

        /**
         * For token 1802 the display name is set only for one non-email recipient, and it falls
         * back to the number when the name is empty or equals the number. The cookie is taken as
         * the thread id list. deleteAll is true when the cursor has rows, and that cursor is
         * closed here.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 1802:
                    String displayName = "";
                    final ContactList contacts = getRecipients();
                    if (contacts.size() == 1 && (!contacts.containsEmail())) {
                        String number = getRecipients().get(0).getNumber();
                        displayName = getRecipients().get(0).getName();
                        if (TextUtils.isEmpty(displayName) || displayName.equals(number)) {
                            displayName = number;
                        }
                    }
                    
                    Collection<Long> threads = (ArrayList<Long>) cookie;
                    deleteThreadDialog(mBackgroundQueryHandler,threads,
                            cursor != null && cursor.getCount() > 0, displayName);
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                // A null cursor is only logged. A result for another thread id is closed and the
                // query is restarted for the current conversation.
                case MESSAGE_LIST_QUERY_TOKEN: {
                    if (cursor == null) {
                        log("ESMS/composeonQueryComplete, cursor is null.");
                        break;
                    }

                    long threadId = (Long) cookie;

                    if (threadId != mConversation.getThreadId()) {
                        log("onQueryComplete: msg history query result is for threadId "
                                + threadId + ", but mConversation has threadId "
                                + mConversation.getThreadId() + " starting a new query");
                        if (cursor != null) {
                            cursor.close();
                        }
                        startMsgListQuery();
                        break;
                    }

                    sanityCheckConversation();

                    // A "select_id" extra makes the list scroll to that message. -1 means no
                    // selection is requested.
                    long lastMessageId = getIntent().getLongExtra("select_id", -1);

                    int newSelectionPos = -1;
                    if (lastMessageId != -1) {
                        // Rewinding to -1 makes the first moveToNext land on row 0, even if the
                        // cursor had already moved.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            // column 1 holds the message id
                            if (cursor.getLong(MessageListAdapter.COLUMN_ID) ==
                                lastMessageId) {
                                newSelectionPos = cursor.getPosition();
                                break;
                            }
                        }
                    }

                    // changeCursor hands the cursor to the adapter, which closes the previous one.
                    // The selection is applied only after the adapter has the new rows.
                    mMsgListAdapter.changeCursor(cursor);

                    if (newSelectionPos != -1) {
                        mMsgListView.setSelection(newSelectionPos);
                    }

                    // The count comes from the adapter that now holds the result. Unblocking
                    // before markAsRead lets the read marking take effect.
                    mConversation.setMessageCount(mMsgListAdapter.getCount());
                    mConversation.blockMarkAsRead(false);
                    mConversation.markAsRead();
                    break;
                }
            }
        }
    }

    /**
     * Delete callback for the platform dialog. It holds a message URI and whether locked rows may
     * be deleted.
     */
    private class DeleteMessageListener implements DialogInterface.OnClickListener {
        private final boolean mDeleteLocked;

        private final Uri mDeleteUri;

        public DeleteMessageListener(long messageId, String messageType,
                boolean deleteLocked) {
            if ("mms".equals(messageType)) {
                mDeleteUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
            } else {
                mDeleteUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
            }
            mDeleteLocked = deleteLocked;
        }

        public DeleteMessageListener(Uri uri, boolean deleteLocked) {
            mDeleteUri = uri;
            mDeleteLocked = deleteLocked;
        }

        /**
         * Purges the cached PDU, deletes asynchronously with the plain delete token (so the
         * activity stays open) and then dismisses the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            PduCache.getInstance().purge(mDeleteUri);
            
            mBackgroundQueryHandler.startDelete(DELETE_MESSAGE_TOKEN,
                    null, mDeleteUri, mDeleteLocked ? null : "locked=0", null);
            dialog.dismiss();
        }
    }

    /**
     * Runs the given runnables one after another on a background thread. The progress dialog lives
     * in the activity field, so tasks started in a row share one dialog.
     */
    private class ModalDialogAsyncTask extends AsyncTask<Runnable, Void, Void> {
        final int mDialogStringId;

        /**
         * The dialog is created only when none exists, so its message text comes from the first
         * task that created it.
         */
        public ModalDialogAsyncTask(int progressDialogStringId) {
            mDialogStringId = progressDialogStringId;
            if (mProgressDialog == null) {
                mProgressDialog = createProgressDialog();
            }
        }

        /**
         * An indeterminate spinner that neither a touch outside nor the back key can cancel.
         */
        private ProgressDialog createProgressDialog() {
            ProgressDialog dialog = new ProgressDialog(MessageThreadList.this);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setMessage(getText(mDialogStringId));

            return dialog;
        }

        @Override
        protected Void doInBackground(Runnable... tasks) {
            if (tasks != null) {
                try {


                    for (int i = 0; i < tasks.length; i++) {
                        tasks[i].run();
                    }

                } finally {
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after every runnable has finished, and dismisses the shared dialog
         * only if it is showing.
         */
        @Override
        protected void onPostExecute(Void r) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {

        }
    }

}
