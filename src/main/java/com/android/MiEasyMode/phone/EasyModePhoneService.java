/*
 * Shows a full-screen in-call overlay window, while the device is in easy mode, with the caller's
 * number, name, location text and photo, plus speaker, dialpad, end and answer buttons.
 * onStartCommand unwraps a phone-state or outgoing-call intent and passes it to
 * processTriggerIntent, which picks the incoming, off-hook or ended layout. Contact lookups run on
 * a background HandlerThread, and each finished lookup posts MESSAGE_UPDATE_CALL_CARD back to the
 * main-thread handler to redraw the card. A policy object chosen once in onCreate decides how
 * calls are answered and ended and how contacts are tracked: PermissionPolicy binds to
 * IPhoneService for precise call states and elapsed time, while CommonPolicy keeps a stack of
 * contacts. The view fields are assigned in initEasyModeIncallScreenView, so onCreate has to
 * finish before any handler, callback or click touches them.
 */
package com.android.MiEasyMode.phone;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.AppUtils;
import com.android.MiEasyMode.R;
import com.android.phone.easymode.IPhoneService;
import com.android.phone.easymode.IPhoneServiceCallback;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Started, not bound (onBind returns null); each start re-runs the policy's init and then handles
 * one wrapped trigger intent.
 */
public class EasyModePhoneService extends Service {
	private static final String TAG = "EasyModePhoneService";
	/**
	 * Because this is true, every Loge call writes at error level.
	 */
	private static final boolean DBG = true;

	// call state
	public static final int CALL_STATE_IDLE = 0;
	/**
	 * Precise call states, 0 through 8, as delivered by IPhoneServiceCallback.onPhoneStateChanged;
	 * they are separate from TelephonyManager's coarse states, which getCallStateTips and
	 * processTriggerIntent read.
	 */
	public static final int CALL_STATE_ACTIVE = 1;
	public static final int CALL_STATE_HOLDING = 2;
	public static final int CALL_STATE_DIALING = 3;
	public static final int CALL_STATE_ALERTING = 4;
	public static final int CALL_STATE_INCOMING = 5;
	public static final int CALL_STATE_WAITING = 6;
	public static final int CALL_STATE_DISCONNECTED = 7;
	public static final int CALL_STATE_DISCONNECTING = 8;

	private static final int MESSAGE_UPDATE_CALL_CARD = 10;
	private static final int MESSAGE_RESET_INCALL = 11;
	/**
	 * Delay in milliseconds (3000, three seconds) during which the ended call stays on screen with
	 * the dimmed buttons before MESSAGE_RESET_INCALL clears it.
	 */
	private static int END_CALL_DELAY_TIME = 3000;
	/**
	 * Handled by ServiceThreadHandler on the background looper, not by the main-thread
	 * ServiceHandler that takes codes 10 and 11.
	 */
	private static final int MESSAGE_QUERY_CATACT_INFO = 100;

	private TelephonyManager mTelephonyManager = null;
	/**
	 * Root of the overlay that is added to WindowManager; its visibility shows or hides the whole
	 * in-call UI, and a GONE value marks "no overlay showing" in the easy-mode checks.
	 */
	private View mEasyModeInCallScreenView = null;
	// callcard view
	private View mEasyModeCallCardView = null;
	private TextView mPhoneNumberEasyMode = null;
	private TextView mNameEasyMode = null;
	private TextView mCallStateLabelEasyMode = null;
	private TextView mElapsedTimeEasyMode = null;
	private ImageView mPhoto = null;
	// touch Ui
	private View mEasyModeInCallTouchUiView = null;
	private View mIncallBottomButtons = null;
	private View mInCallTouchUiAudioButtonEasyMode = null;
	private View mInCallTouchUiDialpadEasyMode = null;
	private View mInCallTouchUiEndButtonEasyMode = null;
	private View mIncallButtonSeparatorEasyMode = null;
	private View mBottomBtnDimEffect = null;
	// incoming view
	private View mEasyModeIncomingView = null;
	private View mIncomingEndButtonEasyMode = null;

	private View mIncomingAcceptButtonEasyMode = null;

	private ContentResolver mCR;
	private Looper mServiceThreadLooper;
	/**
	 * Runs contact queries off the main thread; its looper is quit in onDestroy.
	 */
	private ServiceThreadHandler mServiceThreadHandler;

	/**
	 * Built over a ViewStub in initEasyModeIncallScreenView; cleared on IDLE and disconnect states
	 * and toggled by PermissionPolicy's dialpad button.
	 */
	private DTMFTwelveKeyDialer mDialer;

	private CallerInfoSpeecher mSpeecher;
	/**
	 * Chosen once in onCreate, before the views are built, because initEasyModeIncallScreenView
	 * already calls adjustLayout on it.
	 */
	private PolicyInterface mPolicy = null;

	/**
	 * 用于对联系人数据进行封装
	 */
	public static class ContactInfo {
		/**
		 * mNumber identifies the entry (see equals); the other three fields stay null until
		 * queryContactFromPovider or copyFrom fills them.
		 */
		public String mNumber;
		public String mName;
		public String mNumberLocator;
		public Uri mPhotoUri;

		public ContactInfo(String number, String name, String locator,
				Uri photoUri) {
			mNumber = number;
			mName = name;
			mNumberLocator = locator;
			mPhotoUri = photoUri;
		}

		/**
		 * Copies the field references, so CommonPolicy can reuse an earlier lookup for the same
		 * number without querying the provider again.
		 */
		protected void copyFrom(ContactInfo info) {
			this.mNumber = info.mNumber;
			this.mName = info.mName;
			this.mNumberLocator = info.mNumberLocator;
			this.mPhotoUri = info.mPhotoUri;
		}

		/**
		 * Only mNumber is compared, which is what lets Vector.indexOf in
		 * CommonPolicy.queryContactInfo find an earlier entry for the same number.
		 */
		@Override
		public boolean equals(Object o) {
			ContactInfo info = (ContactInfo) o;
			return this.mNumber.equals(info.mNumber);
		}

	}

	/**
	 * Contact List
	 */
	Vector<ContactInfo> mContactInfoList = new Vector<ContactInfo>();

	/**
	 * Cache
	 */
	HashMap<String, ContactInfo> mContactInfoCache = new HashMap<String, ContactInfo>();

	/**
	 * Contact currently shown by PermissionPolicy; set on the background thread by its
	 * queryContactInfo and nulled by clearContactInfo.
	 */
	ContactInfo mContactInfo = null;

	/**
	 * Created while the service object is constructed on the main thread, so its messages and
	 * posted runnables run where the views may be touched.
	 */
	private Handler mServiceHandler = new ServiceHandler();

	/**
	 * Last precise state from the callback; PermissionPolicy.updateCallCard turns it into the
	 * label text.
	 */
	private int mPreciseCallState = CALL_STATE_IDLE;

	/**
	 * 只在第一次进入来电状态的时候让TTS朗读来电联系人信息
	 */
	private boolean mIsFirstTimeRing = true;

	/**
	 * Main-thread handler for the two UI messages: redraw the call card through the policy, or
	 * tear the overlay down after a call ends.
	 */
	private final class ServiceHandler extends Handler {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_CALL_CARD: {
				mPolicy.updateCallCard();
				break;
			}
			case MESSAGE_RESET_INCALL: {
				// Blanks the card, unchecks the buttons, hides the overlay and drops all contact
				// data so that the next call starts from an empty list and cache.
				resetIncallUI();
				mEasyModeInCallScreenView.setVisibility(View.GONE);
				mPolicy.clearContactInfo();
				break;
			}
			}
		}

	}

	/**
	 * Background-thread handler whose only job is to run the policy's contact lookup, so the
	 * provider query and locator lookup do not block the UI.
	 */
	private final class ServiceThreadHandler extends Handler {

		public ServiceThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_QUERY_CATACT_INFO: {
				String number = (String) msg.obj;
				mPolicy.queryContactInfo(number);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * One listener shared by every overlay button; it routes by view id to the speaker, dialpad,
	 * end and answer actions.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			Loge("onClick(View " + v + ", id " + id + ")...");
			try {
				switch (id) {
				case R.id.audioButtonEasyMode: {
					clickAudioButton();
					break;
				}
				case R.id.dialpadButtonEasyMode: {
					clickDialPadButton();
					break;
				}
				case R.id.endButtonEasyMode: {
					endCallEasyMode();
					break;
				}
				// Setting a listener makes the dim layer clickable, so taps land on it instead of
				// passing through; this branch only logs.
				case R.id.dim_effect_for_bottom_btn: {
					Loge("onClick: dim_effect_for_bottom_btn. Now do nothing!");
					break;
				}
				case R.id.incomingCallEndButton: {
					endCallEasyMode();
					break;
				}
				case R.id.incomingCallAcceptButton: {
					answerRingingCallEasyMode();
					break;
				}
				default:
					Loge("onClick: unexpected click: View " + v + ", id " + id);
					break;
				}
			} catch (NullPointerException ex) {
				Loge("mOnClickListener NullPointerException = " + ex);
				String message = ex.getMessage();
				Loge("mOnClickListener detailMessage = " + message);
			}
		}

	};// mOnClickListener

	/**
	 * Toggles the speakerphone.
	 */
	public void clickAudioButton() {
		// Reads the current speakerphone state and writes its opposite, so each tap flips between
		// earpiece and speaker.
		AudioManager audioManager = (AudioManager) getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
	}

	/**
	 * 点击拨号盘按钮
	 */
	public void clickDialPadButton() {
		// CommonPolicy does not override this, so it does nothing there; that policy also hides
		// the dialpad button in adjustLayout.
		mPolicy.clickDialPadButton();
		Loge("clickDialPadButton()");
	}

	/**
	 * BasePolicy answers by broadcasting a headset-hook media-button event; PermissionPolicy also
	 * asks the bound IPhoneService to answer.
	 */
	public void answerRingingCallEasyMode() {
		mPolicy.answerRingingCallEasyMode();
	}

	/**
	 * Used only by PermissionPolicy; once connected, it registers mCallback so call-state and
	 * elapsed-time events start arriving.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder baseBinder) {
			Loge("onServiceConnected() className = " + className
					+ "  service = " + baseBinder);
			mService = IPhoneService.Stub.asInterface(baseBinder);
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				Loge("onServiceConnected() RemoteException e " + e);
			} catch (NullPointerException ne) {
				Loge("onServiceConnected() mService is null! NullPointerException ex = "
						+ ne);
			}

		}

		public void onServiceDisconnected(ComponentName className) {

			mService = null;
			Loge("onServiceDisconnected() className = " + className);
		}
	};

	/**
	 * Static, so the binding is shared across service instances; PermissionPolicy.init binds only
	 * while this is null.
	 */
	static IPhoneService mService = null;

	/**
	 * Binder calls arrive on a binder thread, so each method posts a runnable to mServiceHandler
	 * and only touches views on the main thread.
	 */
	private IPhoneServiceCallback mCallback = new IPhoneServiceCallback.Stub() {

		@Override
		public void onCallTimeChanged(final String elapsedTime)
				throws RemoteException {
			mServiceHandler.post(new Runnable() {

				@Override
				public void run() {
					Loge("onPhoneStateChanged() elapsedTime = " + elapsedTime);
					mElapsedTimeEasyMode.setText(elapsedTime);
				}
			});
		}

		public void onPhoneStateChanged(final int callState,
				final String number) throws RemoteException {
			mServiceHandler.post(new Runnable() {

				@Override
				public void run() {
					Loge("onPhoneStateChanged() callState = " + callState
							+ "  number = " + number);
					// If easy mode was switched off while the overlay is still up, the reset
					// message hides it and the event is ignored.
					if (!isEasyMode()) {
						if (View.GONE != mEasyModeInCallScreenView
								.getVisibility()) {
							mServiceHandler.sendEmptyMessage(MESSAGE_RESET_INCALL);
						}
						Loge("onPhoneStateChanged() is not in EasyMode");
						return;
					}

					// Stored before the query starts so that the card update triggered by the
					// lookup reads the new state.
					mPreciseCallState = callState;
					switch (callState) {
					// IDLE clears the dialer digits but starts no lookup; the label and
					// elapsed-time visibility below are still updated.
					case CALL_STATE_IDLE: {
						mDialer.clearOnDisconnect();
						break;
					}
					case CALL_STATE_INCOMING: {
						startQueryContactInfo(number);
						break;
					}
					// Ending states clear the dialer and then re-run the lookup, which redraws the
					// card with the disconnect label; under PermissionPolicy the number is served
					// from the cache.
					case CALL_STATE_DISCONNECTED:
					case CALL_STATE_DISCONNECTING: {
						mDialer.clearOnDisconnect();
						startQueryContactInfo(number);
						break;
					}
					// Active, holding, dialing, alerting and waiting states re-run the lookup as
					// well, so the label follows every state change.
					default:
						startQueryContactInfo(number);
						break;
					}

					updateCallStateLabelVisibility(callState);
					updateElapsedTimeVisibility(callState);
				}
			});
		}
	};

	/**
	 * Has no setup of its own; fields are filled in onCreate.
	 */
	public EasyModePhoneService() {
		super();
	}

	/**
	 * Opens the desktop settings file of the package named here through a package context, with
	 * MODE_MULTI_PROCESS so that values written by that other process are read again; returns null
	 * if the package is not installed.
	 */
	private SharedPreferences getEasyModePreferences() {
		SharedPreferences easyModePreferences = null;

		try {
			easyModePreferences = createPackageContext(
					"com.android.MiEasyMode", Context.CONTEXT_IGNORE_SECURITY)
					.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS",
							Context.MODE_MULTI_PROCESS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "getEasyModePreferences() NameNotFoundException = " + e);
		}

		return easyModePreferences;
	}

	/**
	 * Checked again on every event, so switching the launcher mid-call takes effect at the next
	 * state change.
	 */
	protected boolean isEasyMode() {

		boolean isEasyMode = AppUtils.existDefaultLauncherIsEasyMode(this);

		Loge("isEasyMode() isEasyMode = " + isEasyMode);
		return isEasyMode;
	}

	/**
	 * Defaults to true when the Settings_Voice_Incall key is absent; the result is false only when
	 * the key is false or the preferences cannot be opened.
	 */
	protected boolean isNeedSpeechCallerInfo() {
		boolean isNeedSpeechCallerInfo = false;
		SharedPreferences easyModePreferences = getEasyModePreferences();
		if (null != easyModePreferences) {
			Log.e(TAG,
					"isNeedSpeechCallerInfo() whether contains Settings_Voice_Incall = "
							+ easyModePreferences
									.contains("Settings_Voice_Incall"));
			Log.e(TAG,
					"isNeedSpeechCallerInfo() Settings_Voice_Incall = "
							+ easyModePreferences
									.getBoolean(
											"Settings_Voice_Incall",
											true));

			isNeedSpeechCallerInfo = easyModePreferences
					.getBoolean(
							"Settings_Voice_Incall",
							true);
		} else {
			Log.e(TAG,
					"isNeedSpeechCallerInfo() getEasyModePreferences() return null! Check that file!");
		}

		return isNeedSpeechCallerInfo;
	}

	public static final String PRIVATE_NUMBER = "-2";
	public static final String PAYPHONE_NUMBER = "-3";
	public static final String UNKNOWN_NUMBER = "-1";

	/**
	 * Columns read by queryContactFromPovider; the number column is also the sort order, so the
	 * first row of several matches wins.
	 */
	static final String[] PHONES_PROJECTION = new String[] {
			PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI };

	public static final String[] CALL_LOG_PROJECTION = new String[] {
			CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
			CallLog.Calls.DURATION, CallLog.Calls.TYPE, };

	/**
	 * Fills the given ContactInfo in place: name and photo come from the first PhoneLookup match
	 * for its number, and the location text is computed even when no contact matches.
	 */
	private void queryContactFromPovider(ContactInfo contactInfo) {
		Cursor phoneCursor = null;
		try {
			// 得到手机通讯录联系人信息
			Uri contentUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					contactInfo.mNumber);
			phoneCursor = mCR.query(contentUri, PHONES_PROJECTION, null, null,
					PhoneLookup.NUMBER);

			// With no match, the name and photo stay null, so the card shows only the number and
			// the default unknown-contact picture.
			if (phoneCursor.moveToFirst()) {
				contactInfo.mName = phoneCursor.getString(phoneCursor
						.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));

				String photoUriStr = phoneCursor.getString(phoneCursor
						.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI));

				// 如果联系人有头像则记录其Uri
				if (!TextUtils.isEmpty(photoUriStr)) {
					contactInfo.mPhotoUri = Uri.parse(photoUriStr);
				}

				Loge("queryContact() mName = "
						+ contactInfo.mName
						+ "  contactInfo.mPhotoUri = "
						+ contactInfo.mPhotoUri);
			}
		} finally {
			if (null != phoneCursor) {
				phoneCursor.close();
			}
		}

		contactInfo.mNumberLocator = getNumberLocator(contactInfo.mNumber);

		Loge("queryContact() mNumberLocator = " + contactInfo.mNumberLocator);
	}

	/**
	 * Delegates to the factory's locator implementation with the application context; its result
	 * becomes mNumberLocator.
	 */
	private String getNumberLocator(String number) {
		return QueryNumberLocatorFactory.getNumberLocatorFactory()
				.getNumberLocator(getApplicationContext(), number);
	}

	/**
	 * Reads the whole photo stream into memory in 16 KiB chunks (16 * 0x400 = 16384 bytes) and
	 * decodes it as a purgeable bitmap; an OutOfMemoryError or IOException gives null, which
	 * clears the photo view.
	 */
	private Bitmap getBigPhoto(Uri photoUri) {
		Loge("getBigPhoto() photo_uri_b=" + photoUri);
		Bitmap map = null;
		if (photoUri != null) {
			FileInputStream is = null;
			ByteArrayOutputStream baos = null;
			try {
				ContentResolver resolver = getContentResolver();
				AssetFileDescriptor fd = resolver.openAssetFileDescriptor(
						photoUri, "r");
				int read = 0;
				byte[] bytes = new byte[16 * 0x400];

				is = fd.createInputStream();
				baos = new ByteArrayOutputStream();

				try {
					while ((read = is.read(bytes)) != -1) {
						baos.write(bytes, 0, read);
					}

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					map = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos
							.toByteArray().length, options);
				} finally {
					is.close();
					fd.close();
				}
			} catch (OutOfMemoryError e) {
				if (null != map) {
					Loge("getBigPhoto() OutOfMemoryError map != null");
					map.recycle();
					map = null;
				}
			} catch (IOException e) {
			}
		}

		if (null != map) {
			Loge("getBigPhoto() map != null");
		} else {
			Loge("getBigPhoto() map = null");
		}
		return map;
	}

	/**
	 * Maps the coarse TelephonyManager state to label text: IDLE gives "", OFFHOOK the active
	 * string, RINGING the incoming string, and any other value null; CommonPolicy uses this when a
	 * contact has no location text.
	 */
	private String getCallStateTips() {
		int callState = mTelephonyManager.getCallState();
		Loge("getCallStateForDisplay() callState = " + callState);
		String retVal = null;
		switch (callState) {
		case TelephonyManager.CALL_STATE_IDLE:
			retVal = "";
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			retVal = getString(R.string.call_state_active);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			retVal = getString(R.string.call_state_incoming);
			break;
		default:
			break;
		}
		Loge("getCallStateForDisplay() retVal = " + retVal);
		return retVal;
	}

	/**
	 * Delegates to the policy: CommonPolicy pops its contact stack before hanging up, and
	 * PermissionPolicy only hangs up.
	 */
	public void endCallEasyMode() {
		mPolicy.endCall();
	}

	/**
	 * Reads the StatusBarManager DISABLE_NONE and DISABLE_EXPAND constants by reflection and
	 * passes one of them to its hidden disable(int) method: enabled=true passes DISABLE_NONE,
	 * false passes DISABLE_EXPAND so the status bar cannot be pulled down.
	 */
	public static void updateExpandedViewState(Context context,
			boolean enabled) {

		try {
			Class<?> statusBarManagerClass = Class
					.forName("android.app.StatusBarManager");
			Object statusBarManagerInstance = context
					.getSystemService("statusbar");

			int disable = (Integer) ReflectionUtils.getField(
					statusBarManagerClass, statusBarManagerInstance,
					"DISABLE_NONE");
			int disableExpand = (Integer) ReflectionUtils.getField(
					statusBarManagerClass, statusBarManagerInstance,
					"DISABLE_EXPAND");

			if (!enabled) {
				disable = disableExpand;
			}
			Loge("updating status bar state: " + disable);

			ReflectionUtils.invokeMethod(statusBarManagerClass,
					statusBarManagerInstance, "disable",
					new Class<?>[] { int.class }, disable);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies one visibility to the call card, the touch UI and the root together, so showing the
	 * overlay also shows both of its parts.
	 */
	private void setEasyModeViewVisibility(int state) {
		mEasyModeCallCardView.setVisibility(state);
		mEasyModeInCallTouchUiView.setVisibility(state);

		mEasyModeInCallScreenView.setVisibility(state);
	}

	/**
	 * Returns null when the hidden ITelephony interface cannot be loaded; both endCall
	 * implementations pass this class to the reflective call.
	 */
	private Class<?> getITelephonyClass() {

		Class<?> c = null;
		try {
			c = Class.forName("com.android.internal.telephony.ITelephony");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Loge("getITelephonyClass() ClassNotFoundException = " + e);
		}

		return c;
	}

	/**
	 * Invokes the hidden TelephonyManager.getITelephony method on mTelephonyManager; the object it
	 * returns is the target of the reflective endCall.
	 */
	private Object getITelephony() {
		return ReflectionUtils.invokeMethod(TelephonyManager.class,
				mTelephonyManager, "getITelephony", null, null);
	}

	/**
	 * Inflates the overlay with no parent, looks up and wires every button, builds the dialer,
	 * lets the policy adjust the layout and finally adds the window; every view field used
	 * elsewhere is assigned here.
	 */
	private void initEasyModeIncallScreenView() {
		// EasyMode InCallScreen Menu Item
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		WindowManager manager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		mEasyModeInCallScreenView = layoutInflater.inflate(
				R.layout.phone_incall_screen_easy_mode, null, false);
		mEasyModeInCallScreenView.setFocusable(true);
		mEasyModeInCallScreenView.setFocusableInTouchMode(true);

		// 底部按钮显示与否用inCallScreen这个view控制
		mEasyModeInCallScreenView.setVisibility(View.GONE);

		// touch ui
		mEasyModeInCallTouchUiView = mEasyModeInCallScreenView
				.findViewById(R.id.inCallTouchUiEasyMode);

		mIncallBottomButtons = mEasyModeInCallTouchUiView
				.findViewById(R.id.incall_bottom_buttons);
		mBottomBtnDimEffect = mEasyModeInCallTouchUiView
				.findViewById(R.id.dim_effect_for_bottom_btn);
		mBottomBtnDimEffect.setOnClickListener(mOnClickListener);

		mInCallTouchUiAudioButtonEasyMode = mEasyModeInCallTouchUiView
				.findViewById(R.id.audioButtonEasyMode);

		mInCallTouchUiDialpadEasyMode = mEasyModeInCallTouchUiView
				.findViewById(R.id.dialpadButtonEasyMode);

		mInCallTouchUiEndButtonEasyMode = mEasyModeInCallTouchUiView
				.findViewById(R.id.endButtonEasyMode);

		mIncallButtonSeparatorEasyMode = mEasyModeInCallTouchUiView
				.findViewById(R.id.incallButtonSeparator);

		mInCallTouchUiAudioButtonEasyMode.setOnClickListener(mOnClickListener);
		mInCallTouchUiDialpadEasyMode.setOnClickListener(mOnClickListener);
		mInCallTouchUiEndButtonEasyMode.setOnClickListener(mOnClickListener);

		// In Call Incoming View
		mEasyModeIncomingView = mEasyModeInCallTouchUiView
				.findViewById(R.id.incomingViewEasyMode);
		mEasyModeIncomingView.setVisibility(View.GONE);

		mIncomingEndButtonEasyMode = mEasyModeIncomingView
				.findViewById(R.id.incomingCallEndButton);

		mIncomingAcceptButtonEasyMode = mEasyModeIncomingView
				.findViewById(R.id.incomingCallAcceptButton);

		mIncomingEndButtonEasyMode.setOnClickListener(mOnClickListener);
		mIncomingAcceptButtonEasyMode.setOnClickListener(mOnClickListener);

		// call card
		mEasyModeCallCardView = mEasyModeInCallScreenView
				.findViewById(R.id.callCardEasyMode);

		mPhoneNumberEasyMode = (TextView) mEasyModeCallCardView
				.findViewById(R.id.phoneNumberEasyMode);
		mNameEasyMode = (TextView) mEasyModeCallCardView
				.findViewById(R.id.nameEasyMode);
		mCallStateLabelEasyMode = (TextView) mEasyModeCallCardView
				.findViewById(R.id.callStateLabelEasyMode);
		mElapsedTimeEasyMode = (TextView) mEasyModeCallCardView
				.findViewById(R.id.elapsedTimeEasyMode);
		mPhoto = (ImageView) mEasyModeCallCardView.findViewById(R.id.photo);

		ViewStub stub = (ViewStub) mEasyModeInCallScreenView
				.findViewById(R.id.dtmf_twelve_key_dialer_stub);
		// The dialer is built over the stub, so its keypad layout is only inflated when first
		// opened.
		mDialer = new DTMFTwelveKeyDialer(mEasyModeInCallScreenView, stub);

		// Policy
		mPolicy.adjustLayout();

		WindowManager.LayoutParams easyModeInCallScreenParams = getInCallScreenParams();
		manager.addView(mEasyModeInCallScreenView, easyModeInCallScreenParams);
	}

	/**
	 * TYPE_PHONE puts the overlay above ordinary app windows, and MATCH_PARENT in both directions
	 * anchored top-left makes it cover the whole screen.
	 */
	private WindowManager.LayoutParams getInCallScreenParams() {
		WindowManager.LayoutParams easyModeInCallScreenParams = new WindowManager.LayoutParams();
		easyModeInCallScreenParams.type = WindowManager.LayoutParams.TYPE_PHONE;

		easyModeInCallScreenParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		easyModeInCallScreenParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		easyModeInCallScreenParams.gravity = Gravity.LEFT | Gravity.TOP;

		return easyModeInCallScreenParams;
	}

	/**
	 * Finds the companion phone package's APK path and loads the named service class from it with
	 * a PathClassLoader; success selects PermissionPolicy, and a missing package or class returns
	 * false so CommonPolicy is used.
	 */
	private boolean isPermissionMode() {
		try {
			String sourceDir = getPackageManager().getApplicationInfo(
					"com.android.phone.easymode", 0).sourceDir;
			Log.e(TAG,
					"isPermissionMode() c = "
							+ Class.forName(
									"com.android.phone.easymode.PhoneEasyModeService",
									true,
									new PathClassLoader(sourceDir, ClassLoader
											.getSystemClassLoader())));
			return true;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "isPermissionMode() ClassNotFoundException = " + e);
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "isPermissionMode() NameNotFoundException = " + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null, so clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Re-applies the button label strings so they follow a locale change; the null check skips
	 * this before the views are built.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		final int audio_easy_mode = R.string.onscreenSpeaker_easy_mod;
		final int dialpad_easy_mode = R.string.onscreenKeypPad_easy_mod;
		final int end_easy_mode = R.string.hangup_normal_call_easy_mod;
		final int incoming_end_easy_mode = R.string.hangup_incoming_call_easy_mod;
		final int incoming_accept_easy_mode = R.string.accept_incoming_call_easy_mod;

		if (null != mInCallTouchUiAudioButtonEasyMode) {

			TextView audioTextView = (TextView) mEasyModeInCallTouchUiView
					.findViewById(R.id.audioButtonEasyModeText);
			TextView dialpadTextView = (TextView) mEasyModeInCallTouchUiView
					.findViewById(R.id.dialpadButtonEasyModeText);
			TextView endTextView = (TextView) mEasyModeInCallTouchUiView
					.findViewById(R.id.endButtonEasyModeText);

			audioTextView.setText(audio_easy_mode);
			dialpadTextView.setText(dialpad_easy_mode);
			endTextView.setText(end_easy_mode);

		}

		if (null != mInCallTouchUiAudioButtonEasyMode) {

			TextView endIncomingTextView = (TextView) mEasyModeIncomingView
					.findViewById(R.id.incomingCallEndButtonText);
			TextView acceptIncomingTextView = (TextView) mEasyModeIncomingView
					.findViewById(R.id.incomingCallAcceptButtonText);

			endIncomingTextView.setText(incoming_end_easy_mode);
			acceptIncomingTextView.setText(incoming_accept_easy_mode);

		}
	}

	/**
	 * Order matters: the policy is chosen first because initEasyModeIncallScreenView calls
	 * adjustLayout, and the query thread is started before any trigger intent can request a
	 * lookup.
	 */
	@Override
	public void onCreate() {
		Loge("onCreate()");

		if (isPermissionMode()) {
			// permission_declared
			mPolicy = new PermissionPolicy();
		} else {
			// permission_not_declared
			mPolicy = new CommonPolicy();
		}

		mTelephonyManager = (TelephonyManager) getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		mCR = getContentResolver();

		mSpeecher = new CallerInfoSpeecher(this);
		createQueryHandlerThread();

		initEasyModeIncallScreenView();
	}

	/**
	 * getLooper blocks until the started thread has prepared its looper, so the handler is built
	 * on a live looper.
	 */
	public void createQueryHandlerThread() {
		HandlerThread serviceThread = new HandlerThread("EasyModePhoneService",
				Process.THREAD_PRIORITY_BACKGROUND);
		serviceThread.start();
		mServiceThreadLooper = serviceThread.getLooper();
		mServiceThreadHandler = new ServiceThreadHandler(mServiceThreadLooper);
		Loge("createQueryHandlerThread() done");
	}

	/**
	 * Stops speech, lets the policy unbind, removes the overlay window and quits the query looper,
	 * which drops any lookups still queued.
	 */
	@Override
	public void onDestroy() {
		Loge("onDestroy()");

		mSpeecher.dispose();
		mPolicy.dispose();

		WindowManager manager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		manager.removeView(mEasyModeInCallScreenView);

		mServiceThreadLooper.quit();
	}

	/**
	 * Runs the policy's init on every start (PermissionPolicy binds if not yet bound), then
	 * handles the phone event carried in the trigger_intent extra; START_NOT_STICKY means the
	 * system will not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Loge("onStartCommand() Intent received: " + intent);
		mPolicy.init();

		Intent trigger_intent = intent.getParcelableExtra("trigger_intent");
		processTriggerIntent(trigger_intent);

		return Service.START_NOT_STICKY;
	}

	/**
	 * Logs at error level only while DBG is true; the policy classes have their own Loge that logs
	 * regardless.
	 */
	protected static void Loge(String message) {
		if (DBG) {
			Log.e(TAG, message);
		}
	}

	/**
	 * Shows the raw number at once, while the name, photo and location arrive later from the
	 * background lookup through MESSAGE_UPDATE_CALL_CARD.
	 */
	private void startQueryContactInfo(String number) {
		mPhoneNumberEasyMode.setText(number);

		mServiceThreadHandler.obtainMessage(MESSAGE_QUERY_CATACT_INFO, number)
				.sendToTarget();
	}

	/** 根据通话状态确定是否显示状态标签 */
	private void updateCallStateLabelVisibility(int callState) {
		// Only ACTIVE hides the label; every other state, IDLE included, shows it.
		switch (callState) {
		case CALL_STATE_ACTIVE: {
			mCallStateLabelEasyMode.setVisibility(View.GONE);
			break;
		}
		default:
			mCallStateLabelEasyMode.setVisibility(View.VISIBLE);
			break;
		}
	}

	/** 根据通话状态确定是否显示通话时间 */
	private void updateElapsedTimeVisibility(int callState) {
		// Elapsed time shows for IDLE, ACTIVE, DISCONNECTED and DISCONNECTING, and is hidden while
		// ringing, dialing, alerting, waiting or holding.
		switch (callState) {
		case CALL_STATE_IDLE:
		case CALL_STATE_ACTIVE:
		case CALL_STATE_DISCONNECTED:
		case CALL_STATE_DISCONNECTING: {
			mElapsedTimeEasyMode.setVisibility(View.VISIBLE);
			break;
		}
		default:
			mElapsedTimeEasyMode.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Layout for a connected or outgoing call: the in-call buttons are shown, the incoming
	 * answer/decline panel and the dim layer are hidden, and a card redraw is requested.
	 */
	private void updateViewInOffHook() {
		mBottomBtnDimEffect.setVisibility(View.GONE);
		mEasyModeIncomingView.setVisibility(View.GONE);
		mIncallBottomButtons.setVisibility(View.VISIBLE);
		setEasyModeViewVisibility(View.VISIBLE);
		updateCallCardView();
	}

	/**
	 * Chooses the overlay layout from the trigger: ringing shows the answer/decline panel,
	 * off-hook shows the in-call buttons, and no call dims the buttons and schedules the reset.
	 */
	private void processTriggerIntent(Intent trigger_intent) {

		// Cancels a reset still pending from the previous call, so a call arriving within the 3000
		// ms delay is not wiped by it.
		mServiceHandler.removeMessages(MESSAGE_RESET_INCALL);
		if (!isEasyMode()) {
			if (View.GONE != mEasyModeInCallScreenView.getVisibility()) {
				mServiceHandler.sendEmptyMessage(MESSAGE_RESET_INCALL);
			}
			Loge("processTriggerIntent() is not in EasyMode");
			return;
		}

		String action = trigger_intent.getAction();

		String number;

		if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				|| action.equals("android.intent.action.PHONE_STATE_2")) {
			int state = mTelephonyManager.getCallState();
			// Stops speech unless the phone is still ringing, which also re-arms the first-ring
			// flag for the next incoming call.
			mPolicy.stopSpeech();

			if (TelephonyManager.CALL_STATE_RINGING == state) {
				Loge("processTriggerIntent() ACTION_PHONE_STATE_CHANGED RINGING can accept or hang up!");
				number = trigger_intent
						.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				Loge("processTriggerIntent() ACTION_PHONE_STATE_CHANGED RINGING number = "
						+ number);
				// Runs before the lookup so that CommonPolicy can clear mIsFirstTimeRing when a
				// call is already in its list; a waiting second call is then not spoken.
				mPolicy.initSpeech();
				startQueryContactInfo(number);
				mBottomBtnDimEffect.setVisibility(View.GONE);
				mIncallBottomButtons.setVisibility(View.GONE);
				mEasyModeIncomingView.setVisibility(View.VISIBLE);
				setEasyModeViewVisibility(View.VISIBLE);
			} else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				Loge("processTriggerIntent() ACTION_PHONE_STATE_CHANGED OFFHOOK can hang up!");
				updateViewInOffHook();
			} else {
				Loge("processTriggerIntent() ACTION_PHONE_STATE_CHANGED no call!");

				// 底部按钮点灰，延时重置通话界面
				mBottomBtnDimEffect.setVisibility(View.VISIBLE);
				// This delayed reset is the one that the removeMessages call at the top of this
				// method cancels if another trigger arrives first.
				mServiceHandler
						.sendEmptyMessageDelayed(MESSAGE_RESET_INCALL, END_CALL_DELAY_TIME);

			}
		} else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

			number = trigger_intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Loge("processTriggerIntent() ACTION_NEW_OUTGOING_CALL number = "
					+ number);
			// The outgoing overlay appears only when a SIM card is present or the dialed number is
			// an emergency number.
			if (mTelephonyManager.hasIccCard()
					|| PhoneNumberUtils.isEmergencyNumber(number)) {
				startQueryContactInfo(number);
				updateViewInOffHook();
			}
		}
	}

	/**
	 * Tracks calls as a stack in mContactInfoList, where the newest entry is the one shown, and
	 * ends calls by reflective telephony only.
	 */
	private class CommonPolicy extends BasePolicy {

		private final String TAG = "CommonPolicy";

		private void Loge(String message) {
			Log.e(TAG, message);
		}

		@Override
		public void adjustLayout() {
			// 拨号盘按钮隐藏
			mInCallTouchUiDialpadEasyMode.setVisibility(View.GONE);
			mIncallButtonSeparatorEasyMode.setVisibility(View.GONE);
		}

		/**
		 * 结束通话
		 */
		@Override
		public void endCall() {
			// Pops the newest contact before hanging up; for example, with a waiting call the list
			// holds two entries, one is removed, and the card redraws from the one that remains.
			final int size = mContactInfoList.size();

			if (size > 0) {
				mContactInfoList.removeElementAt(size - 1);
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ReflectionUtils.invokeMethod(
								getITelephonyClass(), getITelephony(),
								"endCall", null, null);
						// An empty list means no call remains, so the dim layer is shown on the UI
						// thread and the reset is scheduled; otherwise the card redraws for the
						// remaining call.
						int count = mContactInfoList.size();
						if (count <= 0) {
							mBottomBtnDimEffect.post(new Runnable() {

								@Override
								public void run() {
									mBottomBtnDimEffect
											.setVisibility(View.VISIBLE);

								}
							});

							mServiceHandler.removeMessages(MESSAGE_RESET_INCALL);
							mServiceHandler.sendEmptyMessageDelayed(
									MESSAGE_RESET_INCALL, END_CALL_DELAY_TIME);
						} else {
							updateCallCardView();
						}

						Loge("endCallEasyMode()");
					} catch (NullPointerException ex) {
						Loge("endCallEasyMode() NullPointerException = " + ex);
					}
				}

			}, "endCallEasyMode").start();
		}

		@Override
		public void updateCallCard() {
			// Shows the newest contact; the label uses its location text and falls back to the
			// coarse call-state text when that is empty; an empty list leaves the card as it is.
			int count = mContactInfoList.size();
			if (count > 0) {
				ContactInfo contactInfo = mContactInfoList.elementAt(count - 1);
				mPhoneNumberEasyMode.setText(contactInfo.mNumber);
				mNameEasyMode.setText(contactInfo.mName);

				String numberLocator = contactInfo.mNumberLocator;
				if (TextUtils.isEmpty(numberLocator)) {
					mCallStateLabelEasyMode.setText(getCallStateTips());
				} else {
					mCallStateLabelEasyMode.setText(numberLocator);
				}

				if (null != contactInfo.mPhotoUri) {
					mPhoto.setImageBitmap(getBigPhoto(contactInfo.mPhotoUri));
				} else {
					Resources resource = getApplication().getResources();
					Drawable drawable = resource
							.getDrawable(R.drawable.phone_unknown_contact);

					mPhoto.setImageDrawable(drawable);
				}
			}
		}

		/**
		 * Runs on the background thread. A number already in the list is copied instead of
		 * queried, and the new entry is always appended; for example, a list holding A becomes A,
		 * A when A is looked up again.
		 */
		@Override
		public void queryContactInfo(String number) {
			ContactInfo newContactInfo = new ContactInfo(number, null, null,
					null);

			int index = mContactInfoList.indexOf(newContactInfo);

			if (index >= 0) {
				ContactInfo existContactInfo = mContactInfoList.get(index);

				newContactInfo.copyFrom(existContactInfo);
			} else {
				queryContactFromPovider(newContactInfo);
			}

			mContactInfoList.add(newContactInfo);
			speechContactIfNeed(newContactInfo);
			updateCallCardView();
		}

		/**
		 * A non-empty list at ring time means another call is already tracked, so this ring will
		 * not be spoken.
		 */
		@Override
		public void initSpeech() {

			if (mContactInfoList.size() > 0) {
				mIsFirstTimeRing = false;
			}
			Loge("initSpeech() mContactInfoList.size() = "
					+ mContactInfoList.size() + "  mIsFirstTimeRing = "
					+ mIsFirstTimeRing);
		}

	}

	/**
	 * Shows one current contact at a time, backed by a cache keyed by number, and takes precise
	 * call states and elapsed time from the bound IPhoneService.
	 */
	private class PermissionPolicy extends BasePolicy {

		private final String TAG = "PermissionPolicy";

		private void Loge(String message) {
			Log.e(TAG, message);
		}

		@Override
		public void answerRingingCallEasyMode() {
			// On a worker thread, first sends the headset-hook broadcast from BasePolicy and then
			// asks the bound service to answer; if mService is null or the remote call fails, the
			// broadcast path runs again.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Loge("Will call super answerRingingCallEasyMode()");
						PermissionPolicy.super.answerRingingCallEasyMode();
						Loge("super answerRingingCallEasyMode() OK");

						Loge("Will call answerRingingCallEasyMode()");
						mService.answerRingingCall();
						Loge("answerRingingCallEasyMode() OK");
					} catch (NullPointerException e) {
						Loge("answerRingingCallEasyMode() NullPointerException = "
								+ e);
						PermissionPolicy.super.answerRingingCallEasyMode();
					} catch (RemoteException e) {
						Loge("answerRingingCallEasyMode() RemoteException e = "
								+ e);
						PermissionPolicy.super.answerRingingCallEasyMode();
					}

				}
			}, "answerRingingCallEasyMode").start();
		}

		/**
		 * Toggles the DTMF keypad without animation, based on whether it is open now.
		 */
		@Override
		public void clickDialPadButton() {
			Loge("clickDialPadButton()...");
			if (mDialer.isOpened()) {
				closeDialpadInternal(false);
			} else {
				openDialpadInternal(false);
			}
		}

		private void closeDialpadInternal(boolean animate) {
			mDialer.closeDialer(animate);
		}

		private void openDialpadInternal(boolean animate) {
			mDialer.openDialer(animate);
		}

		/**
		 * 结束通话
		 */
		@Override
		public void endCall() {
			// Only hangs up; the overlay reset follows from the phone-state trigger that reports
			// no call.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ReflectionUtils.invokeMethod(
								getITelephonyClass(), getITelephony(),
								"endCall", null, null);

						Loge("endCallEasyMode()");

					} catch (NullPointerException ex) {
						Loge("endCallEasyMode() NullPointerException = " + ex);
					}

				}

			}, "endCallEasyMode").start();
		}

		/**
		 * Label text comes from the stored precise state, and the location text is used for
		 * incoming or waiting calls.
		 */
		@Override
		public void updateCallCard() {
			if (mContactInfo != null) {
				Loge("MESSAGE_UPDATE_CALL_CARD mContactInfo = " + mContactInfo);
				ContactInfo contactInfo = mContactInfo;
				mPhoneNumberEasyMode.setText(contactInfo.mNumber);
				mNameEasyMode.setText(contactInfo.mName);

				mCallStateLabelEasyMode
						.setText(getPreciseCallStateOrNumberLocator(
								mPreciseCallState, contactInfo.mNumberLocator));

				if (null != contactInfo.mPhotoUri) {
					mPhoto.setImageBitmap(getBigPhoto(contactInfo.mPhotoUri));
				} else {
					Resources resource = getApplication().getResources();
					Drawable drawable = resource
							.getDrawable(R.drawable.phone_unknown_contact);

					mPhoto.setImageDrawable(drawable);
				}
			}
		}

		/**
		 * Returns Call State Text for display Or Number Locator.
		 */
		private String getPreciseCallStateOrNumberLocator(int preciseCallState,
				String numberLocator) {
			// Example: for INCOMING or WAITING with locator text, that text is returned; with an
			// empty locator, the incoming string is returned. IDLE returns "", and an unlisted
			// state returns the locator as given, which may be null.
			Loge("getCallStateForDisplay() callState = " + preciseCallState
					+ " numberLocator = " + numberLocator);
			String retVal = null;
			switch (preciseCallState) {
			case CALL_STATE_IDLE:
				retVal = "";
				break;
			case CALL_STATE_INCOMING:
			case CALL_STATE_WAITING:
				if (TextUtils.isEmpty(numberLocator)) {
					retVal = getString(R.string.call_state_incoming);
				} else {
					retVal = numberLocator;
				}
				break;
			case CALL_STATE_DIALING:
			case CALL_STATE_ALERTING:
				retVal = getString(R.string.call_state_dialing);
				break;
			case CALL_STATE_HOLDING:
				retVal = getString(R.string.call_state_holding);
				break;
			case CALL_STATE_ACTIVE:
				retVal = getString(R.string.call_state_active);
				break;
			case CALL_STATE_DISCONNECTED:
				retVal = getString(R.string.call_state_disconnected);
				break;
			case CALL_STATE_DISCONNECTING:
				retVal = getString(R.string.call_state_disconnecting);
				break;
			default:
				retVal = numberLocator;
				break;
			}
			Loge("getCallStateForDisplay() retVal = " + retVal);
			return retVal;
		}

		/**
		 * Binding is asynchronous: mService and callback registration appear only in
		 * onServiceConnected, so events that come earlier are not delivered through the callback.
		 */
		@Override
		public void init() {
			if (null == mService) {
				Intent intent = new Intent(
						"com.android.phone.easymode.PhoneEasyModeService");
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}

		/**
		 * The provider is queried at most once per number until clearContactInfo empties the
		 * cache; later lookups reuse the same object.
		 */
		@Override
		public void queryContactInfo(String number) {
			ContactInfo contactInfo = mContactInfoCache.get(number);

			if (null == contactInfo) {
				contactInfo = new ContactInfo(number, null, null, null);
				queryContactFromPovider(contactInfo);
				mContactInfoCache.put(contactInfo.mNumber, contactInfo);
			}

			mContactInfo = contactInfo;

			speechContactIfNeed(contactInfo);
			updateCallCardView();
		}

		/**
		 * Unregisters the callback, clears the shared static binder and unbinds; a null mService
		 * is logged and the method continues.
		 */
		@Override
		public void dispose() {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				Loge("dispose() unregisterCallback RemoteException e = " + e);
				e.printStackTrace();
			} catch (NullPointerException ne) {
				Loge("dispose() unregisterCallback, mService is null! NullPointerException ex = "
						+ ne);
			}
			mService = null;

			unbindService(mConnection);
		}

	}

	/**
	 * Default behaviour shared by both policies: no-op hooks, clearing of all contact state,
	 * answering through a media-button broadcast, and stopping speech once ringing ends.
	 */
	private class BasePolicy implements PolicyInterface {
		private final String TAG = "BasePolicy";

		private void Loge(String message) {
			Log.e(TAG, message);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void adjustLayout() {

		}

		@Override
		public void init() {

		}

		@Override
		public void updateCallCard() {

		}

		@Override
		public void queryContactInfo(String number) {

		}

		@Override
		public void clickDialPadButton() {

		}

		@Override
		public void endCall() {

		}

		/**
		 * Runs on the main thread from MESSAGE_RESET_INCALL and empties the state of both
		 * policies, so the next call starts without any cached contact.
		 */
		@Override
		public void clearContactInfo() {
			mContactInfo = null;
			mContactInfoCache.clear();
			mContactInfoList.clear();
		}

		// Use the action headsethook to do this.
			@Override
			public void answerRingingCallEasyMode() {
				// The broadcast is sent from a new thread; exceptions other than
				// NullPointerException are not caught here.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sendMockHeadSetHookBroadcast();
							Loge("answerRingingCallEasyMode()");
						} catch (NullPointerException e) {
							Loge("answerRingingCallEasyMode() NullPointerException = "
									+ e);
						}

					}
				}, "answerRingingCallEasyMode").start();
			}

		/**
		 * 模拟HeadSetHook的Key，让系统接听电话
		 */
		private void sendMockHeadSetHookBroadcast() {

			// Builds headset-hook key events from a virtual keyboard, then sends an ordered
			// ACTION_MEDIA_BUTTON broadcast whose key event is upEvent, for the system to treat as
			// a press of the headset answer button.
			KeyEvent downEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
					0, InputDevice.SOURCE_CLASS_NONE);
			KeyEvent upEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
					0, InputDevice.SOURCE_CLASS_NONE);

			Intent headSetHookIntent = new Intent(Intent.ACTION_MEDIA_BUTTON,
					null);

			headSetHookIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
			sendOrderedBroadcast(headSetHookIntent, null);
		}

		@Override
		public void initSpeech() {

		}

		/**
		 * Once the phone is no longer ringing, the first-ring flag is reset so that the next
		 * incoming call is spoken, and the speech engine is closed if one exists.
		 */
		@Override
		public void stopSpeech() {

			if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {

				mIsFirstTimeRing = true;

				if (null != mSpeecher.mTts) {
					mSpeecher.closeSpeechEngin();
				}
			}
		}

	}

	/**
	 * Operations whose behaviour depends on the chosen policy; BasePolicy gives the defaults that
	 * the two subclasses override.
	 */
	private interface PolicyInterface {
		void adjustLayout();

		void answerRingingCallEasyMode();

		void clearContactInfo();

		void clickDialPadButton();

		void dispose();

		void endCall();

		void init();

		void initSpeech();

		void queryContactInfo(String number);

		void stopSpeech();

		void updateCallCard();
	}

	/**
	 * Speaks the caller at most once per ring: only while ringing, only while the first-ring flag
	 * is set, and only if the setting allows it. The name is joined to the number with "+"
	 * removed, so a name "Li" and number "+4412" are spoken as "Li4412".
	 */
	private void speechContactIfNeed(final ContactInfo ci) {

		if ((mIsFirstTimeRing)
				&& (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)) {

			if (isNeedSpeechCallerInfo()) {

				mIsFirstTimeRing = false;
				String nameStr = (!TextUtils.isEmpty(ci.mName)) ? ci.mName : "";
				String numberStr = (!TextUtils.isEmpty(ci.mNumber)) ? ci.mNumber
						: "";

				numberStr = numberStr.replace("+", "");

				CharSequence cs = nameStr + numberStr;

				if (!TextUtils.isEmpty(cs)) {
					mSpeecher.speechCallerInfo(cs.toString());
				}
			}
		}
	}

	/**
	 * Removing before sending collapses repeated requests into one pending redraw; only a message
	 * is sent, so this can be called from the background query thread.
	 */
	private void updateCallCardView() {
		mServiceHandler.removeMessages(MESSAGE_UPDATE_CALL_CARD);
		mServiceHandler.sendEmptyMessage(MESSAGE_UPDATE_CALL_CARD);
	}

	/**
	 * Blanks all card text and puts back the default unknown-contact picture.
	 */
	private void resetCallCardView() {
		Loge("resetCallCardView()");
		mPhoneNumberEasyMode.setText("");
		mNameEasyMode.setText("");
		mCallStateLabelEasyMode.setText("");
		mElapsedTimeEasyMode.setText("");
		{
			Resources resource = getApplication().getResources();
			Drawable drawable = resource
					.getDrawable(R.drawable.phone_unknown_contact);
			mPhoto.setImageDrawable(drawable);
		}
	}

	// 重置底部按钮状态
	private void resetIncallBottomButtons() {
		// The casts need the dialpad and audio buttons to be InCallButtonView in the layout;
		// unchecking them puts both toggles back to off for the next call.
		Loge("resetIncallBottomButtons()");
		((InCallButtonView) mInCallTouchUiDialpadEasyMode).setChecked(false);

		((InCallButtonView) mInCallTouchUiAudioButtonEasyMode).setChecked(false);

	}

	/**
	 * Resets the card and the bottom-button states; ServiceHandler hides the overlay and clears
	 * contact data right after calling this.
	 */
	private void resetIncallUI() {
		Loge("resetIncallUI()");
		resetCallCardView();
		resetIncallBottomButtons();
	}

}
