/*
 * Shows newly arrived SMS and MMS messages one at a time in a dialog, fed by a queue of message
 * URIs taken from incoming intents. onCreate applies the font-size theme and finishes at once
 * unless a home screen or this dialog is in the foreground; otherwise it queues the intent's URI,
 * and loadCurMsg queries that URI into mCursor before the views are filled. The getters each
 * reread the cursor's first row, and isCurSMS refreshes mCurUri from mUris and mCurUriIdx as a
 * side effect. Button taps mark the message read on a worker thread and advance the index. The
 * speech icon reads the body through a TtsManager attached in onResume and detached in onPause.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.ApkManager.ApkManagerFactory;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.ESMS.data.ContactList;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.transaction.MessagingNotification;
import com.android.MiEasyMode.R;
import com.android.MiEasyMode.speechService.TtsManager;

import java.util.ArrayList;
import java.util.List;

public class DialogModeActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "ESMS/DialogMode";
    private final boolean DEBUG = true;
    
    /**
     * Column positions in the projections built by loadCurMsg; position 5 is "body" for SMS but
     * "sub" for MMS, and position 6 exists only in the MMS projection.
     */
    private static final int  SMS_ID   = 0;
    private static final int  SMS_TID  = 1;
    private static final int  SMS_ADDR = 2;
    private static final int  SMS_DATE = 3;
    private static final int  SMS_READ = 4;
    private static final int  SMS_BODY = 5;
    private static final int  SMS_TYPE = 6;
    /**
     * isCurSMS compares the URI authority only against TYPE_SMS, so any other authority is handled
     * as MMS.
     */
    private static final String TYPE_MMS="mms";
    private static final String TYPE_SMS="sms";
    
    private TextView mBodyText;
    private TextView mfromText;
    private Button mDeleteBtn;
    private ImageView mSpeechImage;
    private TtsManager mTtsMger = null;
    // Receives the TTS progress messages (1 = completed, 2 = buffer done, 3 = buffer error, 4 = buffer start)
    private final Handler mSpeakMessageHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case TtsManager.MSG_TTS_BUFFER_ONSTART:
    			Log.e(TAG, "MSG_TTS_BUFFER_ONSTART message: obj="+msg.obj);
    			break;
    		case TtsManager.MSG_TTS_BUFFER_ONDONE:
    			Log.e(TAG, "MSG_TTS_BUFFER_ONDONE message: obj="+msg.obj);
    			break;                
    		case TtsManager.MSG_TTS_BUFFER_ONERROR:
    			Log.e(TAG, "MSG_TTS_BUFFER_ONERROR message: obj="+msg.obj);
    			break;
    		case TtsManager.MSG_TTS_COMPLETED:
    			Log.e(TAG, "MSG_TTS_COMPLETED message: obj="+msg.obj);
    			break;
    		default:
    			Log.e(TAG, "Unknown message: "+msg.what);
    			break;
    		}
    	}
    };
    private Button mKnownBtn;
    /**
     * Pending message URIs in arrival order; mCurUriIdx points at the one shown, and loadCurMsg
     * removes entries whose message no longer exists.
     */
    private ArrayList<Uri> mUris = new ArrayList<Uri>();
    private int mCurUriIdx = 0;
    private Uri mCurUri = null;
    /**
     * At most one open query result; loadCurMsg closes the old cursor before replacing it, and
     * every getter reads only its first row.
     */
    private Cursor mCursor = null;
    
    /**
     * Appends the URI; the message shown stays, and the new one waits its turn.
     */
    private void addNewUri(Intent intent) {
    	if (null != intent) {
    		String uriStr = intent.getStringExtra("com.android.MiEasyMode.ESMS.transaction.new_msg_uri");
	    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.addNewUri, new uri="+uriStr);
	    	Uri uri = Uri.parse(uriStr);
	    	mUris.add(mUris.size(), uri);
	    	if (DEBUG) AppLog.d(TAG, "new index="+mCurUriIdx);
    	}
    }

    /**
     * Same steps as addNewUri, but called from onCreate; mUris starts empty on a new instance, so
     * this URI lands at index 0, which is the index loadCurMsg then reads.
     */
    private void addNewUriforReCreate(Intent intent) {
    	if (null != intent) {
    		String uriStr = intent.getStringExtra("com.android.MiEasyMode.ESMS.transaction.new_msg_uri");
	    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.addNewUriforReCreate, new uri="+uriStr);
	    	Uri uri = Uri.parse(uriStr);
	    	mUris.add(mUris.size(), uri);
	    	if (DEBUG) AppLog.d(TAG, "new index="+mCurUriIdx);
    	}
    }
    
    /**
     * Collects the package name of every activity that answers the HOME intent; isHome checks the
     * top task's package against this list.
     */
    private List<String> getHomes(){
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.getHomes");
    	List<String> names = new ArrayList<String>();
    	PackageManager packageManager = this.getPackageManager();
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_HOME);
    	List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	for (ResolveInfo ri : resolveInfo) {
    		names.add(ri.activityInfo.packageName);
    		if (DEBUG) {
        		AppLog.d(TAG, "package name=" + ri.activityInfo.packageName);
        		AppLog.d(TAG, "class name=" + ri.activityInfo.name);
    		}
    	}
    	return names;
     }
    
    /**
     * Returns "" when there is no cursor or no row. SMS dates are stored in milliseconds and MMS
     * dates in seconds, so an MMS date of 1,700,000,000 becomes 1,700,000,000,000 ms before
     * formatting.
     */
    private String getReceivedTime() {
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.getReceivedTime");
    	StringBuilder sb = new StringBuilder("");
    	if (null == mCursor) {
    		if (DEBUG) AppLog.d(TAG, "mCursor null");
    		return sb.toString();
    	}
    	
    	if (mCursor.moveToFirst()) {
    		long date = mCursor.getLong(SMS_DATE);
    		String date_str;
    		if (isCurSMS()) {
    			date_str = MessageUtils.formatTimeStampString(
    					getApplicationContext(), date);
    		} else {
    			date_str = MessageUtils.formatTimeStampString(
    					getApplicationContext(), date*1000L);
    		}
    		if (DEBUG) AppLog.d(TAG, "date="+date_str);
    		sb.append(date_str);
    	} else {
    		if (DEBUG) AppLog.d(TAG, "moveToFirst fail");
    	}
    	return sb.toString();
    }

    /**
     * SMS takes the address column directly. The MMS projection selects null as address, so for
     * MMS the number comes from the first recipient of the conversation found by thread id.
     * Returns "" when the cursor, its row or the conversation is missing.
     */
    private String getSenderNumber(){
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.getSenderNumber");
    	String number = "";
    	if (null == mCursor) {
    		if (DEBUG) AppLog.d(TAG, "mCursor null");
    		return number;
    	}
    	
    	if (mCursor.moveToFirst()) {
    		if (isCurSMS()) {
    			number = mCursor.getString(SMS_ADDR);
    			if (DEBUG) AppLog.d(TAG, "recipientIds=" + number);
    		} else {
    			final Conversation conv = Conversation.get(this, getThreadId(), true);
    			if (null == conv) {
    				if (DEBUG) AppLog.d(TAG, "conv null");
    				return number;
    			}
    			number = conv.getRecipients().get(0).getNumber();
    			if (DEBUG) AppLog.d(TAG, "number="+number);

    		}
    	} else {
    		if (DEBUG) AppLog.d(TAG, "moveToFirst fail");
    	}
    	return number;
    }

    
    /**
     * Builds the sender label as contact display names joined by ", ". For SMS they are looked up
     * from the address column; for MMS they come from the conversation's recipients. Returns "" in
     * the same missing cases as getSenderNumber.
     */
    private String getSenderString(){
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.getSenderString");
    	String recipients = "";
    	if (null == mCursor) {
    		if (DEBUG) AppLog.d(TAG, "mCursor null");
    		return recipients;
    	}
    	
    	if (mCursor.moveToFirst()) {
    		if (isCurSMS()) {
    			String from = mCursor.getString(SMS_ADDR);
    			ContactList cl = ContactList.getByNumbers(from, false, true);
    			recipients = cl.formatNames(", ");
    			if (DEBUG) AppLog.d(TAG, "recipients=" + from);
    			if (DEBUG) AppLog.d(TAG, "recipients=" + recipients);
    		} else {
    			final Conversation conv = Conversation.get(this, getThreadId(), true);
    			if (null == conv) {
    				if (DEBUG) AppLog.d(TAG, "conv null");
    				return recipients;
    			}
    			recipients = conv.getRecipients().formatNames(", ");
    			if (DEBUG) AppLog.d(TAG, "recipients=" + recipients);

    		}
    	} else {
    		if (DEBUG) AppLog.d(TAG, "moveToFirst fail");
    	}
    	return recipients;
    }
       
    /**
     * Only SMS has a body column, so MMS always yields "". The type check runs before the cursor
     * null check.
     */
    private String getSmsContent(){
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.getSmsContent");
    	String body = "";
    	if (!isCurSMS()) {
    		return body;
    	}
    	
    	if (null == mCursor) {
    		if (DEBUG) AppLog.d(TAG, "mCursor null");
    		return body;
    	}
    	
    	if (mCursor.moveToFirst()) {
			body = mCursor.getString(SMS_BODY);
    		if (DEBUG) AppLog.d(TAG, "content=" + body);
    	} else {
    		if (DEBUG) AppLog.d(TAG, "moveToFirst fail");
    	}
    	return body;
    }

    /**
     * Returns -1 when there is no cursor or no row; the MMS sender lookups pass this value to
     * Conversation.get.
     */
    private long getThreadId() {
    	long tid = -1;
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.getThreadId");
    	
    	if (null == mCursor) {
    		if (DEBUG) AppLog.d(TAG, "mCursor null");
    		return tid;
    	}
    	
    	if (mCursor.moveToFirst()) {
			tid = mCursor.getLong(SMS_TID);
    		if (DEBUG) AppLog.d(TAG, "tid=" + tid);
    	} else {
    		if (DEBUG) AppLog.d(TAG, "moveToFirst fail");
    	}
    	return tid;
    }
    
	/**
	 * Must run before setDialogView, which finds its text views in this layout. Routes both
	 * buttons and the speech icon to onClick.
	 */
	private void initDialogView(){
		log("DialogModeActivity.initDialogView");
		setContentView(R.layout.esms_notify_dialog);
		
		mDeleteBtn = (Button) findViewById(R.id.delete_button);
		mKnownBtn = (Button) findViewById(R.id.known_button);
        mSpeechImage=(ImageView)findViewById(R.id.speak_view);
		mDeleteBtn.setOnClickListener(this);
		mKnownBtn.setOnClickListener(this);
		mSpeechImage.setOnClickListener(this);
    }

    private void initDislogSize(){
		setContentView(R.layout.esms_notify_dialog);
    }
    
    /**
     * Besides answering, this reloads mCurUri from mUris at mCurUriIdx. A null entry clears
     * mCursor and still returns true. Otherwise the result is true only when the authority is
     * exactly "sms".
     */
    private boolean isCurSMS(){
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.isCurSMS");
    	boolean isSms = true;
    	mCurUri = mUris.get(mCurUriIdx);
    	if (null == mCurUri) {
    		if (DEBUG) AppLog.d(TAG, "no uri available");
			mCursor = null;
    	} else {
    		String type = mCurUri.getAuthority();
    		if (DEBUG) AppLog.d(TAG, "type="+type);
    		isSms = type.equals(TYPE_SMS);
    	}
    	
    	return isSms;
    }

    /**
     * Past the end of the queue, it resets the index to 0, finishes and returns null. A null entry
     * closes the cursor and finishes. A query that yields nothing finishes and returns null.
     * Example with queue [a, b] and index 0 where a was deleted: a is removed, the queue becomes
     * [b], and the recursive call loads b at the same index 0.
     */
    private Cursor loadCurMsg() {
    	if (DEBUG) AppLog.d(TAG, "DialogModeActivity.loadCurMsg, idx="+mCurUriIdx);
    	if (mCurUriIdx >= mUris.size()) {
    		if (DEBUG) AppLog.d(TAG, "index out of size. exit dialog");
    		mCursor = null;
    		mCurUri = null;
    		mCurUriIdx = 0;
    		finish();
    		return null;
    	}
    	mCurUri = mUris.get(mCurUriIdx);
    	if (null == mCurUri) {
    		if (DEBUG) AppLog.d(TAG, "no uri available");
    		if (null != mCursor) {
        		mCursor.close();
        		mCursor = null;
    		}
    		finish();
    	} else {
    		if (DEBUG) AppLog.d(TAG, "uri="+mCurUri.toString());
    		boolean isSms = isCurSMS();
    		// The MMS projection selects a literal null as address so that its columns keep the
    		// same positions as the SMS projection and the SMS_* indexes.
    		String[] projection = isSms? new String[]{
    	    		"_id",
    	    		"thread_id",
    	    		"address",
    	    		"date",
    	    		"read",
    	    		"body",
    	    	} : new String[]{
    	    		"_id",
    	    		"thread_id",
    	    		"null as address",
    	    		"date",
    	    		"read",
    	    		"sub",
    	    		"m_type",
    	    	};
        	// close previous cursor
        	if (null != mCursor) {
        		mCursor.close();
        	}
			mCursor = getContentResolver().query(mCurUri, projection, null, null, null);
    		if (null == mCursor) {
        		if (DEBUG) AppLog.d(TAG, "no msg found");
        		finish();
    		} else {
    			int  cnt = mCursor.getCount();
    			if (0 == cnt) {
    				// this msg has been deleted. remove it and continue to next mms
    				mCursor.close();
    				// Removing the entry shifts the next URI into mCurUriIdx, which is why the
    				// index is not incremented before the recursive call.
    				mUris.remove(mCurUriIdx);
    				if (mUris.size() > 0) {
        	    		return loadCurMsg();
    				} else {
    					finish();
    					return null;
    				}
    			}
    		}
    	}
    	return mCursor;
    }

    private void log(String msg){
        AppLog.i(TAG,msg);
    }
    /**
     * Expects initDialogView to have set the layout. The body is empty for MMS, and a colon is
     * appended to the sender label.
     */
    private void setDialogView(){
        log("DialogModeActivity.setDialogView");
        getIntent();
        mBodyText = (TextView) findViewById(R.id.body_view);
        mfromText = (TextView) findViewById(R.id.from_view);
        mBodyText.setText(getSmsContent());
        mfromText.setText(getSenderString()+":");
        Window dialogWindow = this.getWindow();
        dialogWindow.setAttributes(dialogWindow.getAttributes());
    }
    
    /**
     * QUEUE_ADD appends to speech already playing, so repeated taps queue the body again. An empty
     * or null body, or no manager, does nothing.
     */
    private void speakMessage(String messageBody) {
    	AppLog.v(TAG, "speakMessage: Enter ");
    	if(!TextUtils.isEmpty(messageBody)) {
    		AppLog.v(TAG, "speakMessage: messageBody= " + messageBody);
    		if (mTtsMger != null) {
        		mTtsMger.speak(messageBody, TextToSpeech.QUEUE_ADD,null);
    		}
    	}
    }
    private void stopSpeakMessage() {
    	AppLog.v(TAG, "stopSpeakMessage: Enter ");
    }
    
    /**
     * Sets read and seen on a new thread so the provider update stays off the UI thread, then
     * refreshes the new-message indicator. The URI is taken as a parameter, so showNextMessage can
     * change mCurUri right afterwards without affecting which row is updated.
     */
    private void updateMessageRead(Uri uri)
    {
		AppLog.d(TAG, "DialogModeActivity.markAsRead, "+uri.toString());
		new Thread(new Runnable() {
			public void run() {
				ContentValues values = new ContentValues(2);
				values.put("read", 1);
				values.put("seen", 1);
				SqliteWrapper.update(DialogModeActivity.this.getApplicationContext(), DialogModeActivity.this
						.getContentResolver(), uri, values, null, null);
				MessagingNotification.blockingUpdateNewMessageIndicator(DialogModeActivity.this,
						false, false);
			}
		}).start();
    }

/**
 * Starts from the compose intent but redirects it to the reply activity class, passing the current
 * sender's number as "address_number".
 */
public void ReplayMessageRead(){
    Intent intent = ComposeMessageActivity.createIntent(this, 0);
	final String number = getSenderNumber();
    log("ReplayMessageRead.-----------------number="+number);
    intent.putExtra("address_number", number);
    intent.setClassName(this, "com.android.MiEasyMode.ESMS.ui.ReplayMessageActivity");
    startActivity(intent);
    MessagingNotification.nonBlockingUpdateNewMessageIndicator(this, false, false);
}

    public void deleteMessage(Uri uri ,String address){
	log("deleteMessage.-----------------mDeleteUri="+uri);

	// The "locked=0" selection leaves locked messages in place.
	getContentResolver().delete(uri, "locked=0", null);
	
    MessagingNotification.nonBlockingUpdateNewMessageIndicator(this, false, false);
    }

    /**
     * Maps the stored font setting to a dialog style. A missing setting defaults to NORMAL, and
     * any value other than BIG or NORMAL gives the small style.
     */
    public int getMyTheme(){
        SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Activity.MODE_PRIVATE);
        String[] sz = {"BIG", "NORMAL", "SMALL"};
        String currentFont = sharedPref.getString("Settings_Font", sz[1]);
        int themeID;
        if(currentFont.equals(sz[0])) {
          themeID = R.style.em_dialog_theme_large;
        }else if(currentFont.equals(sz[1])) {
          themeID = R.style.em_dialog_theme_normal;
        } else {
          themeID = R.style.em_dialog_theme_small;
        }
        return themeID;
    }
       
    /**
     * True when the top task belongs to a home package or is this dialog. Otherwise it scans
     * running processes and also returns true if one named "com.android.launcher" is in the
     * foreground.
     */
    public boolean isHome(){
        List<String> homes = getHomes();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(2);
		String packageName0 = rti.get(0).topActivity.getPackageName();
		String class0 = rti.get(0).topActivity.getClassName();

		if (DEBUG) AppLog.d(TAG, "package0= " + packageName0 + " class0=" + class0);

		boolean inhome = homes.contains(packageName0);
		// Counts this dialog on top as home, so a new intent arriving while a dialog is shown is
		// not rejected.
		if (!inhome && "com.android.MiEasyMode.ESMS.ui.DialogModeActivity".equals(class0)) {
			inhome = true;
		}

		if (!inhome) {
    		List<ActivityManager.RunningAppProcessInfo> appsProcess = activityManager.getRunningAppProcesses();
    		if (appsProcess == null || appsProcess.size() == 0) {
    			if (DEBUG) AppLog.d(TAG, "appProcesses == null || appProcesses.size() == 0");
    			inhome =  false;
    		} else {
    			for (ActivityManager.RunningAppProcessInfo appProcess : appsProcess) {
    				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
    					if (appProcess.processName.equals("com.android.launcher")) {
    						if (DEBUG) AppLog.d(TAG, "IMPORTANCE_FOREGROUND == com.android.launcher"); 
    						inhome =  true;
    					} 
    				}
    			}
    		}
		}
		return inhome;
    }

    /** Shows the next queued message; after the last one, loadCurMsg closes the dialog. */
    private void showNextMessage() {
        // Moving past the last entry makes loadCurMsg finish the dialog and return null, so the
        // view is not refreshed.
        mCurUriIdx++;
        if (null != loadCurMsg()) {
            setDialogView();
        }
    }

    @Override
    public void onClick(View view) {
        log("DialogModeActivity.onClick");
        // The button stored as mDeleteBtn opens the reply screen and marks the message read. It
        // deletes nothing. Both buttons then move on to the next queued message, if any.
        if(view==mDeleteBtn) {
			ReplayMessageRead();
			updateMessageRead(mCurUri);
			showNextMessage();
        } else if (view==mKnownBtn) {
			updateMessageRead(mCurUri);
			showNextMessage();
        } else if(view==mSpeechImage) {		
			// Speaks only when the "tts" APK check passes and onResume obtained a manager.
			if(ApkManagerFactory.getApkManager().checkInstalledApk(this, "tts")) {
				if (mTtsMger != null) {
					Log.e(TAG, "mTtsManager != null");
					speakMessage(getSmsContent());
				}
			}
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before initDialogView calls setContentView, so the chosen font-size
        // style applies to the layout.
        setTheme(getMyTheme());
        log("DialogModeActivity.onCreate");
        if (DEBUG) AppLog.d(TAG, "DialogModeActivity.onCreate");
        boolean inhome = isHome();
        if (inhome == false) {
        	if (DEBUG) AppLog.d(TAG, "not at Home, just finish");
        	finish();
        } else {
        	addNewUriforReCreate(getIntent());
        	if (null != loadCurMsg()) {
        		initDialogView();
        		setDialogView();
        	}
        }
    }

    @Override
    protected void onDestroy() {
        log("DialogModeActivity.onDestroy");
        super.onDestroy();
    		// Only drops this activity's reference; the manager comes from the application in
    		// onResume and is not shut down here.
    		mTtsMger = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        log("DialogModeActivity.onNewIntent");
        super.onNewIntent(intent);
		// The new URI joins the queue, and the current message is shown again.
		addNewUri(intent);
		if (null != loadCurMsg()) {
        initDialogView();
        setDialogView();
		}
		} 
    @Override
		protected void onPause() {
		super.onPause();
		AppLog.e(TAG, "null != onPause------");
		  // Clears pending TTS messages, stops speech and detaches the handler, so progress
		  // callbacks do not reach a paused activity; onResume attaches it again.
		  if(mSpeakMessageHandler != null) {
			  mSpeakMessageHandler.removeCallbacksAndMessages(null);
			}			
			if(mTtsMger != null) {
			  mTtsMger.stop(); 
			  mTtsMger.setHander(null);
			}		
		}
    
    @Override
    protected void onResume() {
            // Reuses the application-wide manager. If it is null, the speech icon does nothing.
            if (mTtsMger == null) {
            	mTtsMger = LauncherApplication.getApplication().getTtsManager();
            }
			if(mTtsMger!=null)
			     mTtsMger.setHander(mSpeakMessageHandler);
        super.onResume();
    }

   @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
