/*
 * Drives the screen for writing and sending one text message, either to recipients typed into a
 * chip-style recipients editor or to a fixed reply target taken from the launching intent.
 * onCreate wires the views, then initialize creates an empty WorkingMessage, picks a Conversation
 * (from saved state, a thread id, a data URI, an address extra, or a new one) and decides whether
 * the recipients editor is shown. Text and recipient edits feed the WorkingMessage through text
 * watchers and re-evaluate the send buttons. Send clicks, Enter and editor actions all pass
 * through confirmSendMessageIfNeeded into sendMessage. updateTitle stores the serialized recipient
 * list in mDebugRecipients, and sendMessage hands that string to WorkingMessage.send, so a title
 * refresh must come before each send; mReplyState (0, 1 or 2) selects between the editor layout
 * and the contact header layout.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ESMS.LogTag;
import com.android.MiEasyMode.ESMS.MmsConfig;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.ContactList;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.data.WorkingMessage;
import com.android.MiEasyMode.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * This is the main UI for composing a new message.
 */
public class ComposeMessageActivity extends BaseActivity
        implements View.OnClickListener, TextView.OnEditorActionListener, WorkingMessage.MessageStatusListener, Contact.UpdateListener{

    /**
     * Tag for every AppLog call here and for the static log helper, which prefixes thread id and
     * caller name.
     */
    private static final String TAG = "ESMS/compose";

    private static final boolean TRACE = false;

    private static final boolean LOCAL_LOGV = false;

    static final String VTFlag = "isVTFlag";
    static final String VTFlagValue = "VTFlag";

    /**
     * Stays null until initRecipientsEditor inflates its view stub; isRecipientsEditorVisible
     * treats null as hidden, which is how most callers guard against it.
     */
    private RecipientsEditor mRecipientsEditor;   // UI control for editing recipients
    private ImageView mRecipientsPicker;          // UI control for recipients picker

    /**
     * resetConfiguration overwrites this with true on every call, and onCreate calls it before
     * initialize, so onKeyboardStateChanged takes the focusable branch from the first call on.
     */
    private boolean mIsKeyboardOpen;              // Whether the hardware keyboard is visible
    private boolean mIsLandscape;                 // Whether we're in landscape UI mode.

    /**
     * Single send button, shown when the two card buttons are not; updateSendButtonState chooses
     * between them.
     */
    private TextView mSendSms;

    /**
     * Set to true by the first sendMessage call and not cleared anywhere in this class, so any
     * later call skips the send block and only navigates away.
     */
    private boolean mSendingMessage;    // Indicates that the current message is being sent.
    /**
     * Read from the exit_on_sent intent extra or the restored bundle; onSaveInstanceState writes
     * it back only when it is true.
     */
    private boolean mExitOnSent;        // Should we finish() the message composer when the message is sent.

    private Conversation mConversation;               // Conversation we are working in

    private WorkingMessage mWorkingMessage;           // The message currently being composed.

    /**
     * Cleared by checkPendingNotification, but only once the window has focus.
     */
    private boolean mPossiblePendingNotification; // If the message list has changed, we may have a pending notification to deal with.

    private  EditText mTextEditor;        // Text editor to type your message into
    private LinearLayout mTextEditorLayout;
    private View mTopPanel;               // View containing the recipients editor

    // UI to select send card-1
    private TextView mCardOneSendSms;
    // UI to select send card-2
    private TextView mCardTwoSendSms;

    /**
     * Serialized recipients set by updateTitle, or the reply address in reply state 1. sendMessage
     * passes this string to WorkingMessage.send, so it is the recipient list actually sent to. It
     * is null until updateTitle first runs.
     */
    private String mDebugRecipients;
    /**
     * Remembered by checkForTooManyRecipients so the over-limit toast appears only when the count
     * changes, not on each keystroke.
     */
    private int mLastRecipientCount;       // Used for warning the user on too many recipients.

    // Handler used to post title updates.
    private final Handler mMessageListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only logs. The title updates posted by onResume and onUpdate arrive as Runnables,
            // and a Handler runs those directly without reaching handleMessage.
            AppLog.e( TAG, "mMessageListItemHandler-MSG_LIST_ITEM_CHILD-" );
        }

    };

    // Watch for edits to the recipients editor.
    private final TextWatcher mRecipientsWatcher = new TextWatcher() {
        // Edits that reach a hidden editor are only logged, so the working recipients are synced
        // only from a visible editor.
        public void afterTextChanged(Editable s) {
            if (!isRecipientsEditorVisible()) {
                AppLog.w( TAG, "RecipientsWatcher: afterTextChanged called with invisible mRecipientsEditor" );
                return;
            }
            textChangedUpdate( s );
        }

        public void beforeTextChanged(CharSequence s, int start, int count,    int after) {
            // Do nothing.
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke counts as user interaction, which can clear the pending-notification
            // flag.
            onUserInteraction();
        }
    };

    /**
     * Lazily created empty list that getRecipients returns while the editor is visible. It is
     * static and shared by every instance of the activity, so callers must not add to it.
     */
    private static ContactList sEmptyContactList;

    /**
     * Boolean extra read from the ECM exit dialog's result; true lets the send go ahead with the
     * ECM check switched off.
     */
    private  final static String EXIT_ECM_RESULT = "exit_ecm_result";

    private ImageView mCallImage;

    /**
     * Card slot passed to WorkingMessage.send. onClick sets it before each send: -1 for the single
     * send button, 0 for card one and 1 for card two.
     */
    private int mSelectedSoltId =-1;

    private LinearLayout mContactLayout;

    private TextView mSelecetContact;

    /**
     * 0 is ordinary compose, and after a send it returns to the thread list. 1 is a reply to the
     * address_number extra, with the editor hidden. 2 means the activity was started with a data
     * URI and an action, which also shows the soft keyboard.
     */
    private int mReplyState = 0;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_PICK                   = 109;
    public static final int REQUEST_CODE_ECM_EXIT_DIALOG        = 107;
    public static final int REQUEST_CODE_INSERT_CONTACT_TEXT    = 110;
    Runnable mResetMessageRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * With a thread id of 0 or less the intent carries no data. initActivityState then finds no
     * thread_id, data or address and creates a new conversation.
     */
    public static Intent createIntent(Context context, long threadId) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        if (threadId > 0) {
            intent.setData(Conversation.getUri(threadId));
        }
        return intent;
    }

    /**
     * Required by WorkingMessage.MessageStatusListener; nothing is done before a send here.
     */
    public void onPreMessageSent() {
    }


    // Called when a message is sent.
    public void onMessageSent() {
        // Only logs; sendMessage itself does the navigation that follows a send.
        AppLog.e( TAG, "onMessageSent() enter");
    }

    // Called when a message cannot be sent because too many are pending.
    public void onMaxPendingMessagesReached() {
        // The toast is posted through runOnUiThread so this callback can be invoked from any
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Warn the user that they hit the limit.
                Toast.makeText(ComposeMessageActivity.this, R.string.too_many_unsent_mms,Toast.LENGTH_LONG).show();
            }
        });
    }

    // Called when an attachment encounters an error.
    public void onAttachmentError(final int error) {
        // An attachment error is routed to onMessageSent on the UI thread, which here only logs.
        runOnUiThread(new Runnable() {
            public void run() {
                onMessageSent();
            }
        });
    }

    public void onAttachmentChanged() {

    }

    /**
     * Copies each edit of the message body into mWorkingMessage and re-evaluates the send buttons,
     * so isPreparedForSending always sees the current text.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            onUserInteraction();
            // setText has to come before updateSendButtonState, because the enable check reads
            // hasText from the working message.
            mWorkingMessage.setText(s);
            updateSendButtonState();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean onOptionsItemSelected( MenuItem item){
        // Consumes every menu item without acting on it; this activity's own menu goes through
        // onOptionMenuItemClick instead.
        return true;
    }


    // We don't want to show the "call" option unless there is only one recipient and it's a phone number.
    private boolean isRecipientCallable() {
        // getRecipients returns the empty placeholder while the editor shows. A callable recipient
        // therefore exists only when the editor is hidden and the conversation has exactly one
        // recipient and no email address.
        ContactList recipients = getRecipients();
        return (recipients.size() == 1 && !recipients.containsEmail());
    }

    // Fill the text editor from the working message.
    private void drawBottomPanel() {
        // setTextKeepState keeps the cursor and selection when text is restored, as happens on
        // each onStart. Setting the text also runs mTextEditorWatcher, which writes the same text
        // back into the working message.
        CharSequence text = mWorkingMessage.getText();
        if (text != null) {
            mTextEditor.setTextKeepState(text);
        } else {
            mTextEditor.setText("");
        }
    }

    private void exitComposeMessageActivity(final Runnable exit) {
        if (!mWorkingMessage.isWorthSaving()) {
            exit.run();
        } else {
            exit.run();
        }
    }

    /**
     * @return true if a forwarded message was handled
     */
    private boolean handleForwardedMessage() {
        // initialize calls this only on a fresh start, after handleSendIntent has declined;
        // without the forwarded_message flag nothing changes.
        Intent intent = getIntent();
        // If this is a forwarded message, it will have an Intent extra indicating so.
        // If not, bail out.
        if (!intent.getBooleanExtra("forwarded_message", false)) {
            return false;
        }
        log(" handleForwardedMessage   enter="  );

        Uri uri = intent.getParcelableExtra("msg_uri");
        if (Log.isLoggable("ESMS:app", Log.DEBUG)) {
            log("" + uri);
        }
        if (uri != null) {
		    log(" handleForwardedMessage   intent.getStringExtra(subject)="+intent.getStringExtra("subject") );
            // Replaces the empty working message created in initialize. initialize calls
            // setConversation on the new object right after this returns, so the loaded message is
            // bound to the chosen conversation.
            mWorkingMessage = WorkingMessage.load(this, uri);
            mWorkingMessage.setSubject(intent.getStringExtra("subject"), false);
        } else {
            // Without a msg_uri only the sms_body text is copied; a missing extra passes null to
            // setText.
            mWorkingMessage.setText(intent.getStringExtra("sms_body"));
		    log(" handleForwardedMessage sms_body="+intent.getStringExtra("sms_body"));
        }

        return true;
    }

    // Handle send actions; none are supported.
    private boolean handleSendIntent() {
        // Returns false in every case, so on a fresh start initialize goes on to
        // handleForwardedMessage.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        return false;
    }

    /**
     * Picks mConversation in this order: saved bundle recipients, thread_id extra, data URI,
     * address extra, otherwise a new conversation. Example: an intent with data smsto:123?body=hi
     * and an action gets the conversation for that URI, the text hi and reply state 2.
     */
    private void initActivityState(Bundle bundle) {
        Intent intent = getIntent();

        if (bundle != null) {
            // On restore the action is forced to VIEW and the recipients come from the string
            // written by onSaveInstanceState. The message state comes from the bundle, and none of
            // the intent extras below are read.
            setIntent(getIntent().setAction(Intent.ACTION_VIEW));
            String recipients = bundle.getString("recipients");
            log( "initActivityState get mConversation by recipients " + recipients );
            mConversation = Conversation.get(this, ContactList.getByNumbers(recipients, false ,true ), false);
            addRecipientsListeners();

            mExitOnSent = bundle.getBoolean("exit_on_sent", false);
            mWorkingMessage.readStateFromBundle(bundle);

            return;
        }

        // If we have been passed a thread_id, use that to find our conversation.
        long threadId = intent.getLongExtra("thread_id", 0);
        log( " initActivityState get mConversation by threadId " + threadId );
        if (threadId > 0) {
            log( "initActivityState get mConversation by threadId " + threadId );
            mConversation = Conversation.get(this, threadId, false);
        } else {
            Uri intentData = intent.getData();
            if (intentData != null) {
                // try to get a conversation based on the data URI passed to our intent.
                log( "get mConversation by intentData " + intentData );
                mConversation = Conversation.get(this, intentData, false);
                // getBody returns null when the URI has no body parameter, so the text is set to
                // null in that case.
                mWorkingMessage.setText(getBody(intentData));
                log( "get mConversation intentData  intent.getAction()= "  + intent.getAction() + " intent.getScheme()= " + intent.getScheme());


                // Any action at all gives reply state 2; an intent with data but no action keeps
                // state 0.
                if (intent.getAction()!=null ) {
                    setReplyState(2);
                }
            } else {
                final String address = intent.getStringExtra("address");
                if(!TextUtils.isEmpty(address)) {
                    log( "get mConversation by address " + address );
                    mConversation = Conversation.get(this, ContactList.getByNumbers(address,
                            false ,true ), false);
                } else {
                    log( "create new conversation" );
                    mConversation = Conversation.createNew(this);
                }
            }
        }
        addRecipientsListeners();
        mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);

        // Applied after the data-URI body, so an sms_body extra wins over a body= parameter. The
        // subject below is set even when its extra is missing.
        if (intent.hasExtra("sms_body")) {
            mWorkingMessage.setText(intent.getStringExtra("sms_body"));
        }
        mWorkingMessage.setSubject(intent.getStringExtra("subject"), false);
    }
    /**
     * Registers for contact changes, which arrive in onUpdate. onPause and sendMessage remove the
     * registration, and onResume and sendMessage add it back.
     */
    private void addRecipientsListeners() {
        Contact.addListener(this);
    }
    public void notifyNewSmsDialogTest() {
        AppLog.d( TAG, "notifyNewSmsDialog()-----------at launcher" );
        Intent newSmsworkIntent = new Intent("com.android.MiEasyMode.ESMS.dialogmode.NEWMSGNOTIFY");
        newSmsworkIntent.putExtra( "com.android.MiEasyMode.ESMS.transaction.new_msg_uri", "content://sms/3" );
        newSmsworkIntent.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newSmsworkIntent);
    }

    /**
     * Rebuilds the whole compose state. onCreate calls it with thread 0, and onNewIntent calls it
     * with the previous thread id when the new intent names a different conversation. The working
     * message is created first because initActivityState and the forward handling write into it.
     */
    public void initialize(Bundle savedInstanceState, long originalThreadId) {

        // Create a new empty working message.
        mWorkingMessage = WorkingMessage.createEmpty(this);

        // Read parameters or previously saved state of this activity.
        initActivityState(savedInstanceState);

        // Only a warning: a caller passing the old thread id expects the conversation to have
        // changed.
        if (originalThreadId != 0 && originalThreadId == mConversation.getThreadId()) {
            LogTag.warnPossibleRecipientMismatch("ComposeMessageActivity.initialize:  threadId didn't change from: " + originalThreadId, this);
        }

        log("savedInstanceState = " + savedInstanceState + " intent = " + getIntent() + " mConversation = " + mConversation);

        // On a fresh start, handle a send intent or else a forwarded message.
        if (savedInstanceState == null) {
            if (!handleSendIntent()) {
                handleForwardedMessage();
            }
        }

        // Binds the conversation only after handleForwardedMessage, which may have replaced
        // mWorkingMessage.
        mWorkingMessage.setConversation(mConversation);
	 log(" mConversation.getThreadId()="+mConversation.getThreadId());
	 log(" mWorkingMessage.getText()="+mWorkingMessage.getText());

        if (mConversation.getThreadId() <= 0 ) {
            // Hiding first makes isRecipientsEditorVisible false, so initRecipientsEditor below
            // also repopulates an editor left visible by an earlier initialize call. On the first
            // call the editor is still null and the hide does nothing.
            hideRecipientEditor();
            initRecipientsEditor();
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Reply mode: the number becomes the reply address and the working message's
            // recipients. The editor just created is hidden again, so updateComposeUI shows the
            // contact header instead.
            String address = getIntent().getStringExtra("address_number");
            if (!TextUtils.isEmpty(address)) {
                ContactList cl = ContactList.getByNumbers(address, false, true);

                log( "initialize()  name="+cl.get(0).getName() );

                setReplyState(1);
                setReplyAddress(address);
                if(cl != null){
                    log("mContactList != null");
                }
                if(mRecipientsEditor != null){
                    log( "mRecipientsEditor != null");
                    mWorkingMessage.setConvRecipients(cl);
                    hideRecipientEditor();
                }
            }
        } else {
            // For an existing thread the recipients come from the conversation, so the editor
            // stays hidden.
            hideRecipientEditor();
        }

        updateSendButtonState();

        drawBottomPanel();

        // mIsKeyboardOpen is true by now, so both editors become focusable in touch mode and get
        // the type-to-send hint.
        onKeyboardStateChanged(mIsKeyboardOpen);
        log("initialize() --, mConversation=" + mConversation.toString() + " getReplyState=" + getReplyState() + " isRecipientsEditorVisible=" + isRecipientsEditorVisible());

        // Runs last because the layout it picks depends on both the editor visibility and the
        // reply state set above.
        updateComposeUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code and result code, before the result code is checked.
        if (mWorkingMessage.isFakeMmsForDraft()) {
            mWorkingMessage.removeFakeMmsForDraft();
        }

        if (requestCode == REQUEST_CODE_PICK) {
            // Placed before the RESULT_OK check, so for the picker request the draft SMS is
            // deleted even when the pick was cancelled.
            mWorkingMessage.asyncDeleteDraftSmsMessage(mConversation);
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_INSERT_CONTACT_TEXT:
                if (data != null) {
                    insertContactTextEnd(data);
                }

                break;
            case REQUEST_CODE_PICK:
                if (data != null) {
                    processPickResult(data);
                }
            break;
            case REQUEST_CODE_ECM_EXIT_DIALOG:
                // A positive answer from the ECM dialog sends again with the ECM check turned off,
                // so the dialog is not shown a second time.
                boolean exitEcm = data.getBooleanExtra(EXIT_ECM_RESULT, false);
                if (exitEcm) {
                    sendMessage(false);
                }
        }
    }

    // Replace the recipients with the picked contact plus the previous recipients.
    private void processPickResult(final Intent data) {
        // Builds a new list with the picked number first, followed by each number already in the
        // editor except the picked one. It clears the editor, then repopulates it from a worker
        // thread through the main-thread handler. Example: the editor holds 111 and 222 and 222 is
        // picked, which gives 222, 111.
        final String name = data.getStringExtra("name");
        final String number = data.getStringExtra("number");
        AppLog.e( TAG, "processPickResult()-----" +
                " name="+name+"  number="+number   +"  mId = "+data.getLongExtra("Key_id", -1));
        final ContactList list = new ContactList();
        list.add( Contact.get(number, false) );
        List<String> recipientsNumber = mRecipientsEditor.getNumbers();
        int size = recipientsNumber.size();
        // The array is used only for its length, which equals the editor's number count.
        String[] numbersArray = new String[size];
        for (int i=0; i < numbersArray.length; i++) {
            if(!recipientsNumber.get(i).equals(number)){
                list.add( Contact.get(recipientsNumber.get(i), false) );
            }
        }

        // The editor is emptied first, so only the rebuilt list ends up in it once the posted
        // runnable runs.
        mRecipientsEditor.populate(new ContactList());
        int recipientLimit = MmsConfig.getRecipientLimit();
        int cnt = 1;
        if (recipientLimit != Integer.MAX_VALUE
                && cnt > recipientLimit) {
            new AlertDialog.Builder(ComposeMessageActivity.this).setTitle(R.string.pick_too_many_recipients).setIcon(android.R.drawable.ic_dialog_alert).
                    setMessage(getString(R.string.too_many_recipients, cnt, recipientLimit)).setPositiveButton(android.R.string.ok, null).create().show();
        } else {
            // Created on the UI thread, so it is bound to the main looper; both the delayed dialog
            // and the result runnable run there.
            final Handler handler = new Handler();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle( getText(R.string.pick_too_many_recipients) );
            progressDialog.setMessage(getText(R.string.adding_recipients));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // Make a delayed runnable to show the progress dialog in 1 sec in case adding the recipients takes a short time and
            // we don't need to show the dialog.
            final Runnable showProgress = new Runnable() {
                public void run() {
                    progressDialog.show();
                }
            };
            // The dialog appears only if the worker has not removed this callback within 1000 ms.
            handler.postDelayed(showProgress, 1000);
            new Thread(new Runnable() {
                public void run() {
                    // The pending show is cancelled before anything else. The recipient update is
                    // then posted back, because the conversation and editor are touched on the
                    // main thread.
                    handler.removeCallbacks(showProgress);
                    progressDialog.dismiss();
                    // Update the UI on the main thread.
                    Runnable r = new Runnable() {
                        public void run() {
                            // The conversation gets the new list, then the editor. updateTitle
                            // sees a visible editor and sets no title, but it does set
                            // mDebugRecipients to the picked list, which is what a send would use.
                            mConversation.setRecipients(list);
                            if (list.size() > 0) {
                                mRecipientsEditor.populate(list);
                            }
                            updateTitle( list );
                        }
                    };
                    handler.post(r);
                }}).start();
        }
    }
    private int recipientCount() {
        // While the editor shows, its own count is used, because getRecipients would return the
        // empty placeholder.
        return isRecipientsEditorVisible() ? mRecipientsEditor.getRecipientCount() : getRecipients().size();
    }
    /**
     * Prefixes the message with the thread id and the calling method's name. Index 3 of the stack
     * is taken to be the method that called log; the earlier frames belong to getStackTrace and to
     * log itself on the Android runtime.
     */
    public static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        StackTraceElement[] stack = current.getStackTrace();
        String methodName = stack[3].getMethodName();
        AppLog.d(TAG, "[" + tid + "] [" + methodName + "] " + logMsg);
    }
    /**
     * A closed keyboard makes both editors unfocusable and switches the hint to ask for the
     * keyboard; an open one restores touch focus and the type-to-send hint.
     */
    private void onKeyboardStateChanged(boolean isKeyboardOpen) {
        if (isKeyboardOpen) {
            if (mRecipientsEditor != null) {
                mRecipientsEditor.setFocusableInTouchMode(true);
            }
            mTextEditor.setFocusableInTouchMode(true);
            mTextEditor.setHint(R.string.type_to_compose_text_enter_to_send);
        } else {
            if (mRecipientsEditor != null) {
                mRecipientsEditor.setFocusable(false);
            }
            mTextEditor.setFocusable(false);
            mTextEditor.setHint(R.string.open_keyboard_to_compose_message);
        }
    }

    private boolean resetConfiguration(Configuration config) {
        boolean changed = true;
        mIsKeyboardOpen = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
        // The keyboard is always treated as open.
        mIsKeyboardOpen = true;
        // Returns true only when the orientation flipped; the keyboard state does not affect the
        // result.
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (mIsLandscape != isLandscape) {
            mIsLandscape = isLandscape;
        } else {
            changed = false;
        }
        return changed;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the keyboard state to the editors after each configuration change delivered
        // to the activity.
        resetConfiguration(newConfig);
        onKeyboardStateChanged(mIsKeyboardOpen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: resetConfiguration sets mIsKeyboardOpen before initialize reads it, and
        // initResourceRefs must run after setContentLayout and before initialize, which writes
        // into mTextEditor.
        super.onCreate(savedInstanceState);
        resetConfiguration(getResources().getConfiguration());
        setContentLayout(R.layout.esms_compose_message_activity);
        setProgressBarVisibility(false);
        // Starts with the soft keyboard hidden. initialize switches it to visible for new
        // conversations, and updateComposeUI does the same for reply state 2.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initResourceRefs();
        initialize(savedInstanceState, 0);
        // From API 19 on, ask to become the default SMS app.
        if (MessageUtils.getBulidVersionSdkInt() >= 19) {
            String defaultApp = MessageUtils.getDefaultSmsPackage(this);
            AppLog.e( TAG, "sendMessage ()=" + getPackageName() );
            // Asks to be made default only when another package holds the role; an empty result
            // skips the request. updateSendButtonState disables sending until this package is the
            // default.
            if (!TextUtils.isEmpty(defaultApp) && !defaultApp.equals(getPackageName())) {
                MessageUtils.setDefaultSmsApp(this, getPackageName());
            }
            AppLog.e( TAG, "sendMessage ()" + defaultApp );
        }
    }

    private  boolean isMultiSim() {
        return EDialUtils.isMultiSim();
    }

    private int simReadyCount() {
        return EDialUtils.simReadyCount();
    }
    @Override
    public void onClick(View v){
        // All three send buttons share one path: the slot follows the button, the soft keyboard is
        // hidden, and the send check is posted 100 ms later on the main thread.
        if( v == mSendSms  || v == mCardOneSendSms || v==mCardTwoSendSms){

            if (v == mSendSms) {
                this.mSelectedSoltId = -1;
            } else if (v == mCardOneSendSms) {
                this.mSelectedSoltId = 0;
            } else if (v == mCardTwoSendSms) {
                this.mSelectedSoltId = 1;
            } else {
                this.mSelectedSoltId = -1;
            }

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mTextEditor.getWindowToken(), 0);

            Handler delaySend = new Handler();
            delaySend.postDelayed(new Runnable() {
                @Override
                 public void run() {
                    confirmSendMessageIfNeeded();
                }
            }, 100);
        } else if (v == mRecipientsPicker) {
            launchMultiplePhonePicker();
        }else if(v == mCallImage){
            dialRecipient();
        }
    }
    /**
     * Initialize all shared references to UI elements. Call after setContentLayout().
     */
    private void initResourceRefs() {
        mTextEditor = (EditText) getContentLayout().findViewById(R.id.embedded_text_editor);
        mTextEditor.setOnEditorActionListener( this );
        mTextEditor.addTextChangedListener( mTextEditorWatcher );
        // Caps the body at MmsConfig's maximum text length; typed or inserted text beyond it is
        // cut off by the filter.
        mTextEditor.setFilters( new InputFilter[] { new InputFilter.LengthFilter( MmsConfig.getMaxTextLimit() ) } );

        mTextEditorLayout = (LinearLayout) getContentLayout().findViewById( R.id.embedded_text_editor_layout );
        mTopPanel = getContentLayout().findViewById( R.id.recipients_subject_linear );
        mTopPanel.setFocusable(false);

        mContactLayout = (LinearLayout) getContentLayout().findViewById(R.id.contact_layout);
        mSelecetContact = (TextView) getContentLayout().findViewById( R.id.selecet_contact );

        mSendSms = (TextView) getContentLayout().findViewById( R.id.send_button_sms_new );
        // All send buttons start disabled; the updateSendButtonState call in initialize sets their
        // real state.
        mSendSms.setEnabled( false );
        mSendSms.setOnClickListener( this );

        // card 1,2
        mCardOneSendSms = (TextView) getContentLayout().findViewById( R.id.card_one_send_button );
        mCardOneSendSms.setEnabled(false);
        mCardOneSendSms.setOnClickListener( this );
        mCardTwoSendSms = (TextView) getContentLayout().findViewById( R.id.card_two_send_button );
        mCardTwoSendSms.setEnabled(false);
        mCardTwoSendSms.setOnClickListener( this );

        mCallImage =  (ImageView)  getContentLayout().findViewById( R.id.call_pic );
        mCallImage.setOnClickListener( this );
    }

    private void setReplyState( int state ) {
        AppLog.v( TAG, "setReplyState: Enter  replyState" + "=" + state );
        mReplyState = state;
    }
    private int getReplyState() {
        return mReplyState;
    }
    /**
     * Number from the address_number extra in reply state 1. updateTitle uses it as the title and
     * as mDebugRecipients, and sendMessage clears it after a send.
     */
    private String mReplyAddress;
    private void setReplyAddress( String address ) {
        AppLog.v( TAG, "setReplyState: Enter  address" + "=" + address);
        mReplyAddress = address;
    }
    private String getReplyAddress() {
        return mReplyAddress;
    }
    // Update the compose UI based on current reply state
    private void updateComposeUI() {

        // Chooses between two layouts. With the editor visible, the contact header is hidden and
        // the text editor wraps its content. In reply states 1 and 2 the header and call icon are
        // shown, and the text editor takes the remaining height (height 0, weight 1). In state 0
        // with a hidden editor neither branch runs, and the views stay as they are.
        int size = 0;
        AppLog.e( TAG, "--updateComposeUI()---isRecipientsEditorVisible()="+isRecipientsEditorVisible() + "   getReplyState()="+getReplyState()  );
        if (isRecipientsEditorVisible()) {
            mContactLayout.setVisibility( View.GONE);
            mTextEditorLayout.setVisibility( View.VISIBLE );
            mTextEditor.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,   LinearLayout.LayoutParams.WRAP_CONTENT, 1 ) );
            mTextEditor.setVisibility( View.VISIBLE );
        } else if ( getReplyState() == 1 || getReplyState() == 2) {
            mContactLayout.setVisibility( View.VISIBLE);
            mCallImage.setVisibility( View.VISIBLE);
            mTextEditorLayout.setVisibility( View.VISIBLE );

            mTextEditor.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 ) );
            mTextEditor.setVisibility( View.VISIBLE );

            if ( getReplyState() == 2) {
                // Show the soft keyboard when dispatched from another application.
                getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        // size stays 0 while the editor shows, because getRecipients then returns the empty
        // placeholder.
        if (getRecipients() != null) {
            size = getRecipients().size();
            if (size > 0) {
                Contact c = getRecipients().get(0);
            }
        }
        // Hides the call icon for more than one recipient, the same rule isRecipientCallable
        // applies.
        if (size > 1) {
            mCallImage.setVisibility( View.GONE);
        }

        // The title is set from the conversation only when the editor is hidden and there is
        // exactly one recipient.
        if (!isRecipientsEditorVisible() && size == 1) {
            updateTitle( getRecipients() );
        }
    }

    // Call the single recipient.
    private void dialRecipient() {
        // ACTION_CALL places the call directly rather than opening a dialer screen.
        // isRecipientCallable already requires exactly one recipient, so the number is taken from
        // it.
        if (isRecipientCallable()) {
            String number = "";
            if ( getRecipients().size() >0 )
                number = getRecipients().get(0).getNumber();
            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            startActivity(dialIntent);
        }
    }

    private void hideOrShowTopPanel() {
        // The top panel holds only the recipients editor, so it is shown exactly when the editor
        // is.
        boolean anySubViewsVisible = isRecipientsEditorVisible();
        mTopPanel.setVisibility(anySubViewsVisible ? View.VISIBLE : View.GONE);
    }

    private void hideRecipientEditor() {
        if (mRecipientsEditor != null) {
            // Detaching the watcher stops later changes to the hidden editor from updating the
            // working recipients; initRecipientsEditor attaches it again.
            mRecipientsEditor.removeTextChangedListener(mRecipientsWatcher);
            mRecipientsEditor.setVisibility(View.GONE);
            hideOrShowTopPanel();
        }
    }

    private void initRecipientsEditor() {
        // Must grab the recipients before the view is made visible (because of the mRecipientsWatcher text watcher).
        if (!isRecipientsEditorVisible()) {
            // getRecipients must run while the editor is still hidden, otherwise it would return
            // the empty placeholder instead of the conversation's recipients.
            final ContactList recipients = getRecipients();

            // The view stub is only present until it has been inflated once; after that the editor is looked up directly.
            ViewStub stub = (ViewStub) getContentLayout().findViewById( R.id.recipients_editor_stub );
            if ( stub != null ) {
                View stubInflated = stub.inflate();
                mRecipientsEditor = (RecipientsEditor) stubInflated.findViewById( R.id.recipients_editor );
                mRecipientsPicker = (ImageView) stubInflated.findViewById( R.id.recipients_picker );
            } else {
                mRecipientsEditor = (RecipientsEditor) getContentLayout().findViewById(R.id.recipients_editor);
                // A previously hidden editor is made visible again here; on the stub path,
                // inflating the stub shows it.
                mRecipientsEditor.setVisibility(View.VISIBLE);
                mRecipientsPicker = (ImageView) getContentLayout().findViewById(R.id.recipients_picker);
            }
            mRecipientsPicker.setOnClickListener( this );
            // The adapter is created once and kept when the editor is reused.
            if (mRecipientsEditor.getAdapter() == null) {
                ChipsRecipientAdapter adapter = new ChipsRecipientAdapter(this);
                mRecipientsEditor.setAdapter(adapter);
            }
            // Populating with an empty list first clears chips left from an earlier initialize
            // before the current recipients are added.
            mRecipientsEditor.populate( new ContactList() );
            mRecipientsEditor.populate( recipients );
            // Remove-then-add keeps exactly one watcher attached however often this runs. It is
            // attached after populate, so populating does not run textChangedUpdate.
            mRecipientsEditor.removeTextChangedListener(mRecipientsWatcher);
            mRecipientsEditor.addTextChangedListener( mRecipientsWatcher );

            mRecipientsEditor.setOnSelectChipRunnable(new Runnable() {
                @Override
                public void run() {
                    if (mRecipientsEditor.getRecipientCount() == 1) {
                    }
                }
            });
            // When the editor loses focus, update the title to reflect the contact name/number.
            mRecipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // The editor is still visible at this point, so updateTitle sets no title
                        // and only records these contacts in mDebugRecipients for the next send.
                        ContactList contacts = ((RecipientsEditor) v).constructContactsFromInput( false );
                        updateTitle( contacts );
                    }
                }
            });

            mTopPanel.setVisibility(View.VISIBLE);
        }
    }

    private  boolean isPreparedForSending() {
        // Sendable when there is at least one recipient (or reply state 1, whose address lives
        // outside the editor), the count is within MmsConfig's limit, and there is text, a subject
        // or an attachment. Example: reply state 1 with 0 counted recipients and text hi is
        // sendable, while a limit of 10 with 11 typed recipients is not.
        int recipientCount = recipientCount();
        return  ( recipientCount > 0 || getReplyState() == 1 )
                && ( recipientCount <= MmsConfig.getRecipientLimit() )
                && ( mWorkingMessage.hasAttachment() || mWorkingMessage.hasText() || mWorkingMessage.hasSubject() );
    }

    /**
     * Makes mSendSms visible and returns it whatever isMms is.
     */
    private View showSmsOrMmsSendButton(boolean isMms) {
        mSendSms.setVisibility(View.VISIBLE);
        return mSendSms;
    }

    private boolean isRecipientsEditorVisible() {
        return (null != mRecipientsEditor) && (View.VISIBLE == mRecipientsEditor.getVisibility());
    }
    private void updateSendButtonState() {
        // enable starts from the slideshow check, but on API 19 and later it is set only from
        // whether this package is the default SMS app.
        boolean enable = true;
        if ( isPreparedForSending() ) {
            boolean isSlideshow = mWorkingMessage.hasSlideshow();
            enable = !isSlideshow;
            if (MessageUtils.getBulidVersionSdkInt() >= 19) {
                // Sending is only possible when this app is the default SMS app.
                String defaultApp = MessageUtils.getDefaultSmsPackage(this);
                enable = !TextUtils.isEmpty(defaultApp) && defaultApp.equalsIgnoreCase(this.getPackageName());
            }
        } else {
            enable = false;
        }

        // change send button font color
        int colorRes = (enable == true ? getResources().getColor(R.color.white_color) : getResources().getColor(R.color.esms_send_button_color));

        // update send button info
        View v = showSmsOrMmsSendButton( mWorkingMessage.requiresMms() );

        // True only when the device is multi-SIM and at least two cards are ready. The two card
        // buttons then take over and the single button is hidden, so each send carries a chosen
        // slot.
        if(isMultiSim() && (!isMultiSim() || simReadyCount() >= 2)) {
            if (mCardOneSendSms != null) {
                mCardOneSendSms.setVisibility(View.VISIBLE);
                mCardOneSendSms.setEnabled(enable);
                mCardOneSendSms.setFocusable(enable);
                mCardOneSendSms.setTextColor(colorRes);
            }
            if (mCardOneSendSms != null) {
                mCardTwoSendSms.setVisibility(View.VISIBLE);
                mCardTwoSendSms.setEnabled(enable);
                mCardTwoSendSms.setFocusable(enable);
                mCardTwoSendSms.setTextColor(colorRes);
            }
            v.setVisibility( View.GONE );
        } else {
            // The single-button path also hides both card buttons, which leaves slot -1 as the
            // only choice.
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                v.setEnabled(enable);
                v.setFocusable(enable);
                mSendSms.setTextColor(colorRes);
            }
            mCardOneSendSms.setVisibility( View.GONE );
            mCardTwoSendSms.setVisibility( View.GONE );
        }
    }



    /**
     * With the editor hidden the recipients are already fixed, so the message is sent at once.
     * With invalid entries, a dialog offers to send anyway if some entries are valid, and sending
     * is refused if none are. Each path that sends asks for the ECM check.
     */
    private void confirmSendMessageIfNeeded() {
        if ( !isRecipientsEditorVisible() ) {
            sendMessage( true );
            return;
        }

        boolean hasInvalidRecipient = mRecipientsEditor.hasInvalidRecipient(false /* ignoring unsaved */);
        if (hasInvalidRecipient) {
            if ( mRecipientsEditor.hasValidRecipient(false) ) {
                // formatInvalidNumbers fills the title's placeholder with the rejected numbers,
                // ignoring unsaved input.
                String s = getResourcesString(R.string.has_invalid_recipient, mRecipientsEditor.formatInvalidNumbers(false));
                new CommonDialog.Builder( this ).setTitle(s).setMessage(R.string.invalid_recipient_message)
                        .setPositiveButton(R.string.try_to_send, new SendIgnoreInvalidRecipientListener())
                        .setNegativeButton(R.string.no,new CancelSendingListener()).show();
            } else {
                new CommonDialog.Builder( this ).setTitle(R.string.cannot_send_message)
                        .setMessage(R.string.cannot_send_message_reason)
                        .setPositiveButton(R.string.yes, new CancelSendingListener()).show();
            }
            return;
        }

        sendMessage( true );
    }

    private class CancelSendingListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Cancelling returns focus to the editor so the user can correct the numbers.
            if ( isRecipientsEditorVisible() ) {
                mRecipientsEditor.requestFocus();
            }
            dialog.dismiss();
        }
    }

    private class SendIgnoreInvalidRecipientListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            sendMessage(true);
            dialog.dismiss();
        }
    }

    private void sendMessage( boolean bCheckEcmMode ) {

        if ( bCheckEcmMode ) {
            // Check for emergency call mode
            if (Boolean.parseBoolean(SystemProperties.get("ril.cdma.inecmmode"))) {
                try {
                    int request = REQUEST_CODE_ECM_EXIT_DIALOG;
                    Intent intent = new Intent("android.intent.action.ACTION_SHOW_NOTICE_ECM_BLOCK_OTHERS", null);
                    startActivityForResult(intent, request);
                    return;
                } catch (ActivityNotFoundException err) {
                    AppLog.e( TAG, "Cannot find EmergencyCallbackModeExitDialog", err );
                    // fall through
                }
            }
        }

        // Only the first call in an activity instance sends; later calls skip to the navigation
        // below.
        if ( !mSendingMessage ) {
            if (isRecipientsEditorVisible()) {
                updateTitle(mRecipientsEditor.constructContactsFromInput(false));
            }
            String sendingRecipients = mConversation.getRecipients().serialize();
            AppLog.e( TAG, "processPickResult()----sendingRecipients="+sendingRecipients  + "  mDebugRecipients="+mDebugRecipients);
            // The mismatch check only logs a warning; the send goes ahead either way.
            if (!sendingRecipients.equals(mDebugRecipients)) {
                String workingRecipients = mWorkingMessage.getWorkingRecipients();
                if (!mDebugRecipients.equals(workingRecipients)) {
                    LogTag.warnPossibleRecipientMismatch("ComposeMessageActivity.sendMessage recipients in window: \""
                                    + mDebugRecipients + "\" differ from recipients from conv: \""
                                    + sendingRecipients + "\" and working recipients: "
                                    + workingRecipients, this);
                }
            }
            sanityCheckConversation();
            // The contact listener is removed around the send and added back right after it.
            removeRecipientsListeners();
            // The recipients actually sent are mDebugRecipients, which updateTitle last set: from
            // what stands in the recipients editor when it shows (refreshed above), else from the
            // title's contact list, or from the reply address in reply state 1. They are not read
            // from the conversation here.
            mWorkingMessage.send( mDebugRecipients, mSelectedSoltId);

            // The reply address is cleared once the message is handed off.
            setReplyAddress( "" );
            mSendingMessage = true;
            addRecipientsListeners();
        }

        // Reply modes simply finish. State 0 opens the thread list for
        // mConversation.ensureThreadId() and then finishes.
        if ( getReplyState() != 0 ) {
            setReplyState( 0 );
            finish();
        } else {
            Intent intent;
            intent = MessageThreadList.createIntent(this,
                    mConversation.ensureThreadId());
            startActivity(intent);
            finish();
        }

        if (mExitOnSent) {
            finish();
        }
    }



    /**
     * Walks the view tree depth-first, detaching background drawable callbacks and removing
     * children so the views drop their references. AdapterView subclasses throw
     * UnsupportedOperationException from removeAllViews, which is caught and ignored.
     */
    private void unbindDrawables( View view ){
        if ( view.getBackground()!=null ) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try{
                ((ViewGroup)view).removeAllViews();
            }catch(UnsupportedOperationException d){
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View rootView = getContentLayout().findViewById(R.id.RootView);
        unbindDrawables(rootView);
        // Only a request; the VM may ignore it.
        System.gc();
    }

    /**
     * 0 when the extra is absent; onKeyDown treats only positive values as a thread to return to.
     */
    private long getForwardedMessageId() {
        Intent intent = getIntent();
        log( " getForwardedMessageId   intent.getLongExtra="+intent.getLongExtra( "forwarded_message_id",0) );
        return  intent.getLongExtra( "forwarded_message_id",0);
    }
    private  boolean isForwardedMessage() {
        Intent intent = getIntent();
        log( " handleForwardedMessage   enter=" );
        return intent.getBooleanExtra("forwarded_message", false);
    }

    private String getResourcesString(int id, String name) {
        return getResources().getString(id, name);
    }

    private void  goToConversationList(){
        // finish takes effect after this method returns, so the conversation list is still
        // started.
        finish();
        Intent intent = new Intent(this, ConversationList.class);
        startActivity(intent);
    }

    @Override
    protected void onCreateMiOptionsMenu(){
    }

    @Override
    protected void onPrepareMiOptionsMenu(){
        // The menu is rebuilt each time it is prepared. The insert-contact item is offered while
        // editing recipients without a slideshow, or in any reply state. Example: reply state 1
        // shows it even though the editor is hidden.
        this.clearOptionMenus();
        if (!mWorkingMessage.hasSlideshow() && isRecipientsEditorVisible() || getReplyState() != 0) {
            this.addOptionMenuItem(new CommonMenuItem(R.string.menu_insert_contact_text, 1));
        }
    }

    @Override
    protected void onOptionMenuItemClick( int menuId ) {
        switch (menuId) {
            // Id 1 matches the CommonMenuItem added in onPrepareMiOptionsMenu.
            case 1:
                insertContactText();
                break;
        }
    }


    @Override
    protected void onBottomMenuItemClick(int itemID) {

    }

    private void insertContactText() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Targets the contact search activity by explicit class name; its result lands in
        // onActivityResult under REQUEST_CODE_INSERT_CONTACT_TEXT.
        intent.setClassName("com.android.MiEasyMode", "com.android.MiEasyMode.EContacts.ContactSearch" );
        startActivityForResult(intent, REQUEST_CODE_INSERT_CONTACT_TEXT);
    }

    /**
     * Insert the picked contact's name and number into the text editor at the cursor.
     * @param data the contact info: name and number
     */
    private void insertContactTextEnd(final Intent data) {
        AppLog.e( TAG, "insertContactText     enter--" );
        final String name = data.getStringExtra( "name" );
        final String number = data.getStringExtra("number");
        // Puts the name and number on separate lines, with a leading newline when the editor
        // already has text. Example: text Hi, name Ann and number 555 give a newline, Ann,
        // newline, 555, newline.
        String temp = "";
        if (!TextUtils.isEmpty(mTextEditor.getText())) {
            temp += "\n";
        }
        temp += name + "\n";
        temp = temp + number + "\n";
        int cursorPos = mTextEditor.getSelectionStart();//get the current position of cursor;
        // getSelectionStart returns -1 when there is no cursor, so the text is appended instead.
        if (cursorPos == -1) {
            mTextEditor.append(temp);
        } else {
            mTextEditor.getText().insert(cursorPos, temp);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back from a forwarded message first reopens the thread it came from. In every
                // case the reply state is reset, the activity finishes and the key is consumed.
                if (isForwardedMessage() && getForwardedMessageId() >0 ) {
                    AppLog.e( TAG, " getForwardedMessageId() ="+getForwardedMessageId() );
                    Intent launchIntent = MessageThreadList.createIntent(this, getForwardedMessageId());
                    startActivity(launchIntent);
                }
                setReplyState( 0 );
                exitComposeMessageActivity(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter and D-pad centre send only when the message is sendable; otherwise they
                // fall through to default handling.
                if ( isPreparedForSending() ) {
                    confirmSendMessageIfNeeded();
                    break;
                }
                // fall through
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Shift+Enter returns false so the editor inserts a newline. Other key events and IME actions
     * (null event) send when sendable. The action is consumed even when nothing was sent.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = true;
        if (event != null) {
            if (!event.isShiftPressed()) {
                if (isPreparedForSending()) {
                    confirmSendMessageIfNeeded();
                }
            } else {
                handled = false;
            }
        } else if (isPreparedForSending()) {
            confirmSendMessageIfNeeded();
        }
        return handled;
    }
    private void removeRecipientsListeners() {
        Contact.removeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets later getIntent calls (forward checks, esms_name, address_number) see the
        // new intent.
        setIntent(intent);

        // Saved before mConversation can change, for initialize's mismatch warning.
        long originalThreadId = mConversation.getThreadId();
        long threadId = intent.getLongExtra("thread_id", 0);
        Uri intentData = intent.getData();
        Conversation conversation;
        if (threadId > 0) {
            conversation = Conversation.get(this, threadId, false);
        } else {
            if (mConversation.getThreadId() == 0) {
                // Pick up the recipients typed into the new conversation so far.
                mWorkingMessage.syncWorkingRecipients();
            }
            conversation = Conversation.get(this, intentData, false);
        }

        if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
            log("onNewIntent: data=" + intentData + ", thread_id extra is " + threadId + ", new conversation=" + conversation
                    + ", mConversation=" + mConversation);
        }

        // Treated as the same conversation when the ids match, or the current one is still unsaved
        // (id 0), and the two compare equal; an unsaved current conversation is replaced by the
        // resolved one. Otherwise initialize rebuilds the screen from the new intent with no saved
        // state.
        if ((conversation.getThreadId() == mConversation.getThreadId() || mConversation.getThreadId() == 0)
                && conversation.equals(mConversation)) {
            log("onNewIntent: same conversation");
            if (mConversation.getThreadId() == 0) {
                mConversation = conversation;
                mWorkingMessage.setConversation(mConversation);
            }
        } else {
            if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
                log("onNewIntent: different conversation");
            }
            initialize(null, originalThreadId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the listener that onPause removed.
        addRecipientsListeners();
        if ( Log.isLoggable( "ESMS:app", Log.VERBOSE) ) {
            log( "update title, mConversation=" + mConversation.toString() );
        }
        // The title refresh is deferred 100 ms on the handler. It uses the editor's contacts while
        // the editor shows, otherwise the conversation's, and so also refreshes mDebugRecipients.
        this.mMessageListItemHandler.postDelayed(new Runnable()
        {
            public void run() {
                ContactList contact = isRecipientsEditorVisible() ? mRecipientsEditor
                        .constructContactsFromInput(false) : getRecipients();
                updateTitle(contact);
            }
        }, 100L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses getRecipients, so this is the conversation's list when the editor is hidden and the
        // empty placeholder's while it shows; initActivityState reads it back.
        outState.putString("recipients", getRecipients().serialize());
        mWorkingMessage.writeStateToBundle(outState);
        if (mExitOnSent) {
            outState.putBoolean("exit_on_sent", mExitOnSent);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Paired with the registration in onResume, so no contact updates arrive while paused.
        removeRecipientsListeners();
        clearPendingProgressDialog();
    }

    private void  clearPendingProgressDialog() {
    }

    private void checkPendingNotification() {
        // The flag is cleared only while the window has focus; onWindowFocusChanged retries when
        // focus returns.
        if ( mPossiblePendingNotification && hasWindowFocus() ) {
            mPossiblePendingNotification = false;
        }
    }

    @Override
    public void onUserInteraction() {
        checkPendingNotification();
    }

    /**
     * Takes the text after the first question mark, splits it on ampersands and URL-decodes the
     * first body= parameter as UTF-8. Returns null when there is no question mark or no body
     * parameter. Example: sms:555?subject=x&body=a%20b gives a b.
     */
    private  String getBody(Uri uri) {
        // Extract the body parameter from the URI's query part.
        if (uri == null) {
            return null;
        }
        String encodedBody = null;
        String uriString = uri.getEncodedSchemeSpecificPart();
        if (uriString.contains("?")) {
            uriString = uriString.substring(uriString.indexOf('?') + 1);
            String[] params = uriString.split("&");
            for (String p : params) {
                if (p.startsWith("body=")) {
                    try {
                        return URLDecoder.decode(p.substring(5), "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                }
            }
        }
        return encodedBody;
    }


    /**
     * Syncs the typed numbers into the working message on each edit and warns on too many
     * recipients. The title is refreshed only when the last non-space character is a comma or
     * semicolon, meaning a recipient was just completed. Example: for 555 followed by a comma and
     * a space, the scan skips the space, finds the comma and updates the title with up to 15
     * contacts; for 555 alone it stops at the 5 without updating.
     */
    private void textChangedUpdate(final Editable s) {
        mWorkingMessage.setWorkingRecipients(mRecipientsEditor.getNumbers());
        AppLog.w( TAG, "RecipientsWatcher: mRecipientsEditor.getNumbers()="+mRecipientsEditor.getNumbers() );

        checkForTooManyRecipients();

        // Update the title when the last non-space character is a separator.
        int len = s.length();
        for ( int i = len - 1; i >= 0; i-- ) {
            char c = s.charAt(i);
            if ( c == ' ' ) {
                continue;
            }
            else if ( c == ',' || c == ';' ) {
                AppLog.w( TAG, "RecipientsWatcher: mConversation.getRecipients()="+mConversation.getRecipients() );
                ContactList contacts = mRecipientsEditor.constructContactsFromInputWithLimit(false, 15);
                Log.i(TAG, "mRecipientsWatcher afterTextChanged. contacts=" + (contacts.size() > 0 ? contacts.get(0).getNumber() : "null"));
                updateTitle(contacts);
            }
            break;
        }
        // An empty editor clears the title and the conversation's recipients, so nothing stale
        // remains once the editor is hidden.
        if ( s.length() == 0 ) {
            updateTitle(new ContactList());
            if (mConversation != null) {
                mConversation.setRecipients(new ContactList());
            }
        }
        updateSendButtonState();
    }
    private void checkForTooManyRecipients() {
        final int recipientLimit = MmsConfig.getRecipientLimit();
        boolean tooMany = false;
        // A limit of Integer.MAX_VALUE means no limit, so counting is skipped.
        if (recipientLimit != Integer.MAX_VALUE) {
            final int recipientCount = recipientCount();
            tooMany = recipientCount > recipientLimit;
            if (recipientCount != mLastRecipientCount) {
                // Don't warn the user on every character they type when they're
                // deleting spaces and dashes from the recipient.
                mLastRecipientCount = recipientCount;
                if (tooMany) {
                    Toast.makeText(this,
                            getString(R.string.too_many_recipients, recipientCount, recipientLimit),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A missing target activity is logged rather than thrown, and callers carry on after the
        // call as if it had started.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.e( TAG, "Failed to startActivityForResult: " + intent );
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {

        // Losing focus does nothing.
        if ( hasFocus ) {
            checkPendingNotification();
        }
    }

    public void onUpdate(final Contact updated) {
        // Posted to the main-thread handler so the views and mDebugRecipients are touched on the
        // UI thread.
        mMessageListItemHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactList recipients = isRecipientsEditorVisible()
                        ? mRecipientsEditor.constructContactsFromInput(false)
                        : getRecipients();
                if (Log.isLoggable("ESMS:app", Log.VERBOSE)) {
                    log("[CMA] onUpdate contact updated: " + updated);
                    log("[CMA] onUpdate recipients: " + recipients);
                }
                updateTitle(recipients);
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Order: focus first, then the body text restored from the working message, recipients
        // synced, and finally the layout chosen from the current state.
        initFocus();
        drawBottomPanel();

        this.mWorkingMessage.syncWorkingRecipients();
        log( "onStart() -, mConversation=" + mConversation.toString() + "getReplyState=" +  getReplyState() + " isRecipientsEditorVisible=" + isRecipientsEditorVisible() );
        updateComposeUI() ;
    }

    @Override
    protected void onStop(){
        super.onStop();
        if ( Log.isLoggable("ESMS:app", Log.VERBOSE) ) {
            log("save draft");
        }
    }


    private void initFocus() {
        // Acts only with the keyboard open and the editor visible.
        if (!mIsKeyboardOpen || !isRecipientsEditorVisible() ) {
            return;
        }

        // If the recipients editor is visible, there is nothing in it, and the text editor does not have focus, then make the recipients editor get focus.
        boolean showCursor = TextUtils.isEmpty(mRecipientsEditor.getText());
        if (showCursor && !mTextEditor.isFocused()) {
            mRecipientsEditor.requestFocus();
        }
    }

    private ContactList getRecipients() {
        // If the recipients editor is visible, the conversation has not really updated its recipient list, so return
        // an empty list instead.
        if(isRecipientsEditorVisible()) {
            if (sEmptyContactList == null) {
                sEmptyContactList = new ContactList();
            }
            return sEmptyContactList;
        }

        return mConversation.getRecipients();
    }

    /**
     * Records the list in mDebugRecipients before anything else, so even while the editor shows
     * (when no title is set) the next send follows the latest list. With the editor hidden: 0
     * contacts gives the hidden editor's text or the new-message string; 1 gives the contact name;
     * more gives the names joined by commas.
     */
    private void updateTitle(ContactList list) {
        String titleStr = null;
        String subTitleStr = null;
        int cnt = list.size();

        mDebugRecipients = list.serialize();

        if (isRecipientsEditorVisible()) {
            AppLog.e( TAG, "----updateTitle()---------cnt="+cnt + "  mRecipientsEditor.getText().toString()=" + mRecipientsEditor.getText() );
        } else {
            switch(cnt) {
                case 0: {
                    titleStr = mRecipientsEditor != null ? mRecipientsEditor.getText()
                            .toString() : null;
                    titleStr = TextUtils.isEmpty(titleStr) ? getString(R.string.new_message) : titleStr;
                    break;
                }
                case 1: {
                    String nameStr = list.get(0).getName();
                    titleStr = nameStr;
                    String numberStr = list.get(0).getNumber();
                    Contact contact = list.get(0);
                    // A subtitle is built from the formatted number only when the name differs
                    // from the number, as it does when a contact is known.
                    if (!nameStr.equals(numberStr)) {
                        subTitleStr = PhoneNumberUtils.formatNumber(numberStr,numberStr,LauncherApplication.getApplication().getCurrentCountryIso());
                    }
                    break;
                }
                default:
                    String nameStr2 = list.formatNames(", ");
                    subTitleStr = getResources().getQuantityString(R.plurals.recipient_count, cnt, cnt);
                    titleStr = nameStr2;
                    break;
            }

            if (!TextUtils.isEmpty(subTitleStr)) {
            }

            // Reply state 1 with 0 or 1 contacts overrides both the title and mDebugRecipients
            // with the reply address, so the send goes to that number. The title then shows the
            // name looked up for it.
            if( getReplyState() == 1 && (cnt == 1 || cnt == 0)) {
                titleStr = getReplyAddress();
                mDebugRecipients = getReplyAddress();
                titleStr = Contact.get( titleStr, true).getName();
            }
            if ( getReplyState() == 2 && cnt == 1) {
                // In reply state 2 a name passed in the esms_name extra replaces the looked-up
                // name.
                String name = getIntent().getStringExtra("esms_name");
                if (!TextUtils.isEmpty(name)) {
                    titleStr = name;
                }
            }

            AppLog.e( TAG, "---updateTitle()----------mContactStr=" + titleStr );

            if (!isRecipientsEditorVisible() && cnt ==1) {
                mSelecetContact.setText( titleStr );
            } else {
                mSelecetContact.setText( titleStr );
            }

        }
    }

    private void launchMultiplePhonePicker() {
        Intent intent = new Intent( Intent.ACTION_PICK );
        intent.setClassName("com.android.MiEasyMode", "com.android.MiEasyMode.EContacts.ContactSearch" );
        ContactList contacts = mRecipientsEditor.constructContactsFromInput( true);

        // The array is sized for all typed contacts but filled only with those of contact method
        // type 1, so trailing slots may stay null; i counts the filled ones.
        final Uri[] contactsUri = new Uri[contacts.size()];
        int i = 0;
        for(Contact contact : contacts) {
            if ( 1 == contact.getContactMethodType() ) {
                contactsUri[i++] = contact.getPhoneUri();
            }
        }
        // Pass the phone URIs already chosen to the picker.
        if ( i > 0 ) {
            // The extra is added only when at least one phone URI was collected.
            intent.putExtra("com.android.contacts.extra.PHONE_URIS", contactsUri);
        }
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    @Override
    public void onProtocolChanged(final boolean requiresMms) {
        // Only refresh UI in UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                showSmsOrMmsSendButton(requiresMms);
            }
        });
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts only on a discarded working message. Content worth keeping is undiscarded. A new
        // conversation with nothing worth keeping leaves for the conversation list. Otherwise the
        // conversation is bound to the working message again.
        if (mWorkingMessage.isDiscarded()) {
            if(mWorkingMessage.isWorthSaving()){
                mWorkingMessage.unDiscard();
                sanityCheckConversation();
            } else if (isRecipientsEditorVisible()) {
                goToConversationList();
            } else {
                mWorkingMessage.setConversation( mConversation );
            }
        }
    }
    private void sanityCheckConversation() {
        // Compares object identity and only logs a warning. It is called before each send and from
        // onRestart.
        if (mWorkingMessage.getConversation() != mConversation) {
            LogTag.warnPossibleRecipientMismatch( "ComposeMessageActivity: mWorkingMessage.mConversation=" + mWorkingMessage.getConversation()
                            + ", mConversation=" + mConversation + ", MISMATCH!", this );
        }
    }
}
