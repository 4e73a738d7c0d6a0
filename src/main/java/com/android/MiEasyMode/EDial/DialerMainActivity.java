/*
 * Runs a big-button phone dialer screen. onCreate sizes the input box, keypad and add-contact bar
 * from the screen's pixel size, keeps the soft keyboard from opening and wires the buttons to one
 * click listener. Key presses go through keyPressed, which gives sound and vibration feedback via
 * dialButtonPressed and then hands a key event to the input box. The box's text watcher resizes
 * the digits and shows or hides the delete button. Call buttons pass the typed number and a slot
 * value to EDialUtils.dialPress and clear the box, while key sound players live in a static array
 * refilled on each resume and released in onDestroy.
 */
package com.android.MiEasyMode.EDial;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

public class DialerMainActivity extends BaseActivity implements
		DialpadButton.OnPressedListener,TextWatcher,View.OnLongClickListener{
	private static final String TAG = "DialerMain";
	private Vibrator mVibrator;
	private static final int TONE_LENGTH_MS  = 100;
	private EditText inputEditText = null;
	private static final float DEFAULT_FONT_SCALE = 1;
	private static final float LARGE_FONT_SCALE = 1.15f;
	private static final float HUGE_FONT_SCALE = 1.3f;
	private static final float SMALL_FONT_SCALE = 0.85f;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private ImageView del_btn = null;
	private TextView mCardOneDialBtn = null;
	private TextView mCardTwoDialBtn = null;
	/**
	 * System font scale, read in onCreate. setDigitsEditTextSize divides the hint size by it so
	 * the empty box keeps about the same visual size.
	 */
	private float fontScale;
	private RelativeLayout input_rv;
	private int width = 0;
	/**
	 * Guards the shared player array between the refill in initMediaSource and the release in
	 * onDestroy. The refill holds it only while starting the thread, not while the players are
	 * created.
	 */
	private final Object mToneLock = new Object();
	// Shared players for the dial key sounds
	private static MediaPlayer[] mediaPlayer = new MediaPlayer[12];
	private LinearLayout add_contacts = null;

	/**
	 * The order sets the key index: positions 0 to 9 are the digits, 10 is star and 11 is pound.
	 * These match the indexes keyPressed passes and the slots of mediaPlayer.
	 */
	public static int[] mediaIds = { R.raw.edial_s_0,
									 R.raw.edial_s_1,
									 R.raw.edial_s_2,
									 R.raw.edial_s_3,
									 R.raw.edial_s_4,
									 R.raw.edial_s_5,
									 R.raw.edial_s_6,
									 R.raw.edial_s_7,
									 R.raw.edial_s_8,
									 R.raw.edial_s_9,
									 R.raw.edial_s_x,
									 R.raw.edial_s_j};
	
	/**
	 * Handles clicks for the twelve keypad keys, delete, add-contact and both call buttons. The
	 * text is read before the switch, so the call buttons dial what was typed before the box is
	 * cleared.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			String currentInputString=inputEditText.getText().toString();
			switch (id) {
			case R.id.one:
				keyPressed(KeyEvent.KEYCODE_1);
				break;
			case R.id.two:
				keyPressed(KeyEvent.KEYCODE_2);
				break;
			case R.id.three:
				keyPressed(KeyEvent.KEYCODE_3);
				break;
			case R.id.four:
				keyPressed(KeyEvent.KEYCODE_4);
				break;
			case R.id.five:
				keyPressed(KeyEvent.KEYCODE_5);
				break;

			case R.id.six:
				keyPressed(KeyEvent.KEYCODE_6);
				break;
			case R.id.seven:
				keyPressed(KeyEvent.KEYCODE_7);
				break;

			case R.id.eight:
				keyPressed(KeyEvent.KEYCODE_8);
				break;
			case R.id.nine:
				keyPressed(KeyEvent.KEYCODE_9);
				break;
			case R.id.star:
				keyPressed(KeyEvent.KEYCODE_STAR);
				break;
			case R.id.zero:
				keyPressed(KeyEvent.KEYCODE_0);
				break;
			case R.id.pound:
				keyPressed(KeyEvent.KEYCODE_POUND);
				break;
			case R.id.del_btn:
				keyPressed(KeyEvent.KEYCODE_DEL);
				break;

			case R.id.add_contacts_btn:
				final String number = inputEditText.getText().toString();
				// An empty box does nothing; otherwise the typed number goes to
				// EDialUtils.saveContact.
				if (number !=null && !number.isEmpty()){
					EDialUtils.saveContact(DialerMainActivity.this, number);
				}
				break;

			case R.id.card_one_call_btn:
				// Card one passes slot 0 only when the device is multi-SIM and at least two SIMs
				// are ready. Otherwise it passes -100, which matches the cases where
				// updateMultiDialButton shows this as the only call button.
				if (EDialUtils.isMultiSim()) {
					if (EDialUtils.isMultiSim()
							&& EDialUtils.simReadyCount() < 2) {
						EDialUtils.dialPress(DialerMainActivity.this,currentInputString,
								-100);
					} else {
						EDialUtils.dialPress(DialerMainActivity.this,currentInputString,
								0);
					}
				} else {
					EDialUtils.dialPress(DialerMainActivity.this,currentInputString,
							-100);
				}
				inputEditText.setText("");
				break;
			case R.id.card_two_call_btn:
				AppLog.d("solar", "---card_two_call_btn---");
				// This button is shown only when two SIMs are ready, so slot 1 is sent with no
				// further check.
				EDialUtils.dialPress(DialerMainActivity.this,currentInputString,
						1);
				inputEditText.setText("");
				break;
			}
		}
	};

	/**
	 * index is the key position 0 to 11 and selects the sound slot. The two application switches
	 * pick one of four cases: sound and vibration, sound only, vibration only, or neither. When
	 * vibration is off, any running pattern is cancelled.
	 */
	private void dialButtonPressed(int index) {
			boolean dialerVoiceSwitch =((LauncherApplication) getApplication()).getDialerVoiceSwitch();
			boolean isVibEnable = ((LauncherApplication)getApplication()).getVibrationSwitch();
			AppLog.d(TAG, "+++dialButtonPressed   isVibEnable=" + isVibEnable);
			
			if(isVibEnable && dialerVoiceSwitch){
				playSoundSync(index);
				// With repeat -1 the pattern runs once: wait 100 ms, vibrate 8 ms, pause 16 ms,
				// vibrate 24 ms.
				long[] pattern = { 100, 8, 16, 24 };
				mVibrator.vibrate(pattern, -1);
			} else if(!isVibEnable && dialerVoiceSwitch){
				playSoundSync(index);
				mVibrator.cancel();
			} else if(isVibEnable && !dialerVoiceSwitch){
				long[] pattern = { 100, 8, 16, 24 };
				mVibrator.vibrate(pattern, -1);
			} else {
				mVibrator.cancel();
				AppLog.d(TAG, "+++dialButtonPressed Nothing to be done!");
			}
	}

	private float getEditTextHeight() {
		// Before the first layout the measured height is 0; the height onCreate set stands in.
		return input_rv.getMeasuredHeight() > 0 ? input_rv.getMeasuredHeight()
				: input_rv.getLayoutParams().height;
	}
	
	/**
	 * Reads Settings_Font from the desktop settings preferences, falling back to NORMAL, the
	 * middle array entry, when the key is absent.
	 */
	private String getFontStyle(){
		String[] arrayStrings = new String[] { "BIG","NORMAL","SMALL" };
		String fontsize = DialerMainActivity.this.getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS",Context.MODE_PRIVATE).getString("Settings_Font",arrayStrings[1]);
		AppLog.d(TAG," getFontStyle  fontsize="+fontsize);
		return fontsize;
	}
	
	private float getHintFontSize() {
		// A fixed hint size in sp. setDigitsEditTextSize divides it by the font scale when the
		// scale is raised.
		float fontSize = 34.0f;
		return fontSize;
	}

	private void hideIMM() {
		// With TYPE_NULL the soft keyboard does not open for the box, so text arrives only through
		// keyPressed's key events and setText.
		inputEditText.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * mVibrator stays null unless this is called with true. dialButtonPressed uses it directly, so
	 * onCreate's initHaptic(true) must run before any key press.
	 */
	private void initHaptic(boolean isHaptic){
		if(isHaptic){
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	private static void initMediaSourcePre(final Context context) {
        // Create the missing key sound players in the background
        new Thread() {
            @Override
            public void run() {
                // Only null slots are filled, so repeated resumes keep existing players. Until the
                // thread finishes, a slot may still be null, and playSoundSync then stays silent
                // for that key.
                for (int index = 0; index < 10 + 2; index++) {
                    if (mediaPlayer[index] == null) {
                        mediaPlayer[index] = MediaPlayer.create(context, mediaIds[index]);
                    }
                }
            }
        }.start();
    }

	private boolean isZhOrTW() {
		Configuration config = getResources().getConfiguration();
		String lang = config.locale.getLanguage();
		// True when the locale's language code ends with zh, whatever the region, so key sounds
		// play only for Chinese locales.
		if (lang != null && lang.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps key codes to sound indexes for feedback: digits use their own value, star uses 10 and
	 * pound 11. Delete and plus give no feedback. Afterwards the event is always forwarded to the
	 * input box.
	 */
	private void keyPressed(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_1:
			dialButtonPressed(1);
			break;
		case KeyEvent.KEYCODE_2:
			dialButtonPressed(2);
			break;
		case KeyEvent.KEYCODE_3:
			dialButtonPressed(3);
			break;
		case KeyEvent.KEYCODE_4:
			dialButtonPressed(4);
			break;
		case KeyEvent.KEYCODE_5:
			dialButtonPressed(5);
			break;
		case KeyEvent.KEYCODE_6:
			dialButtonPressed(6);
			break;
		case KeyEvent.KEYCODE_7:
			dialButtonPressed(7);
			break;
		case KeyEvent.KEYCODE_8:
			dialButtonPressed(8);
			break;
		case KeyEvent.KEYCODE_9:
			dialButtonPressed(9);
			break;
		case KeyEvent.KEYCODE_STAR:
			dialButtonPressed(10);
			break;
		case KeyEvent.KEYCODE_0:
			dialButtonPressed(0);
			break;
		case KeyEvent.KEYCODE_POUND:
			dialButtonPressed(11);
			break;
		case KeyEvent.KEYCODE_DEL:
			break;
		default:
			break;
		}
		// Only a down event is sent. The input box's own key handling inserts the character at the
		// cursor or, for KEYCODE_DEL, removes one.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		inputEditText.onKeyDown(keyCode, event);
	}

	/**
	 * Plays the sound of the given key through its MediaPlayer, only when the
	 * locale language is Chinese.
	 */
	private synchronized void playSoundSync(int key) {
		if (!isZhOrTW()) {
			AppLog.d("Happy","---playSoundSync isZhOrTW=false---");
		} else {
			if (mediaPlayer[key] != null) {
				try {
					mediaPlayer[key].setLooping(false);
					AppLog.d(TAG, "++++playSoundSync in");
					// A player that is still sounding is rewound, so a quick repeat of the same
					// key restarts its tone.
					if (mediaPlayer[key].isPlaying()) {
						mediaPlayer[key].seekTo(0);
						AppLog.d(TAG, "++++playSoundSync isPlaying()");
					}
					// After completion the player is stopped and prepared again, because a stopped
					// MediaPlayer must be prepared before the next start can play it.
					mediaPlayer[key]
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									AppLog.d(TAG, "++++playSoundSync arg0="
											+ mp);
									if (mp != null) {
										mp.stop();
									}
									try {
										mp.prepare();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					// Returning false from the error listener lets the completion listener run as
					// well, which re-prepares the player.
					mediaPlayer[key]
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer mp,
										int what, int extra) {
									AppLog.d(TAG, "++++playSoundSync mp="+ mp);
									if (mp != null) {
										mp.stop();
									}
									return false;
								}
							});
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// start is reached for every non-null slot, including after an exception was caught
			// above.
			if (mediaPlayer[key] == null) {
				AppLog.d(TAG, "++++playSoundSync mediaPlayer[key]=null");
			} else {
				mediaPlayer[key].start();
			}
		}

	}

	/**
	 * Deletes the single character before the cursor. With 123 and the cursor at 3 the text
	 * becomes 12; at position 0 nothing changes.
	 */
	private void removePreviousDigitIfPossible() {
		inputEditText.getText();
		int currentPosition = inputEditText.getSelectionStart();
		if (currentPosition > 0) {
			inputEditText.setSelection(currentPosition);
			inputEditText.getText().delete(currentPosition - 1, currentPosition);
		}
	}

	private void setDigitsEditTextSize(boolean isEmpty) {

		if(isEmpty){
			// Scales at or below about 1.01 use 34 sp as is. Above that the size is divided, so at
			// scale 1.3 it is 34 / 1.3, about 26.2 sp, which the system scaling brings back to
			// roughly 34.
			if(fontScale < 1.01f){
				inputEditText.setTextSize(getHintFontSize());
				AppLog.d(TAG,"setDigitsEditTextSize getHintFontSize()"+getHintFontSize())  ;
			} else {
				inputEditText.setTextSize(getHintFontSize() / fontScale);
				AppLog.d(TAG,"setDigitsEditTextSize getHintFontSize() / fontScale"+getHintFontSize() / fontScale)  ;
			}
		} else{
			float inputEditTextHeight = getEditTextHeight();
			int scale = getResources().getDisplayMetrics().densityDpi;
			float scaleDensity = getResources().getDisplayMetrics().density;
			AppLog.d(TAG,"setDigitsEditTextSize  scale"+scale)  ;
			// The size is the container height in dp, plus 0.5, divided by 2.6. A 300 px box at
			// density 2.0 gives (150 + 0.5) / 2.6, about 57.9 sp. Before the first layout the
			// height onCreate set is used.
			float fontSize =(float) ((((inputEditTextHeight / scaleDensity) + 0.5f)) / 2.6);
			// High and extra-high density screens replace the computed value with fixed sizes of
			// 40.2 and 47.2 sp. Every other density keeps the height-based size.
			switch (scale) {
			case DisplayMetrics.DENSITY_HIGH:
				fontSize = 40.2f;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				fontSize = 47.2f;
				break;
			}
			inputEditText.setTextSize(fontSize);
			AppLog.d(TAG,"setDigitsEditTextSize  fontSize"+fontSize)  ;
		}  
	}

	/**
	 * Sizes each of the twelve keys to a third of the screen width and displayHeight / 7.15 high;
	 * on a 720 by 1280 screen that is 240 by 179 px. Keys are made non-focusable and share the
	 * click listener. Zero also gets the long-click handler for plus.
	 */
	private void setupKeypad() { 
		AppLog.d(TAG, "joe.DialerMainActivity.setupKeypad In");
		int[] buttonIds = new int[] {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
                R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound} ;
        getResources().getDimensionPixelSize(R.dimen.edial_dialpad_num_font);
    	for (int i = 0; i < buttonIds.length; i++) {	
    		DialpadButton digitButton = (DialpadButton)getContentLayout().findViewById(buttonIds[i]);
    		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) digitButton.getLayoutParams();
    		lp.width = displayWidth/3;
    		lp.height = (int)(displayHeight/7.15);
    		getContentLayout().findViewById(buttonIds[i]).setLayoutParams(lp);
    		getContentLayout().findViewById(buttonIds[i]).setOnClickListener(listener);  
    		getContentLayout().findViewById(buttonIds[i]).setFocusable(false);
    	}
		getContentLayout().findViewById(R.id.zero).setOnLongClickListener(this);
		AppLog.d(TAG, "joe.DialerMainActivity.setupKeypad End");
	}

	private void updateDigitsHint(String inputStr) {
		// Null or empty text selects the hint size; anything else selects the digit size.
		if (TextUtils.isEmpty(inputStr)) {
			setDigitsEditTextSize(true);
		} else {
			setDigitsEditTextSize(false);
		}
	}

	private void updateMultiDialButton() {
		// The condition reduces to a multi-SIM device with at least two ready SIMs. In that case
		// both call buttons show with per-SIM labels; otherwise only card one shows, with the
		// plain dial label.
		if (EDialUtils.isMultiSim()
				&& (!EDialUtils.isMultiSim() || EDialUtils.simReadyCount() >= 2)) {
			mCardOneDialBtn.setVisibility(View.VISIBLE);
			mCardTwoDialBtn.setVisibility(View.VISIBLE);
			mCardOneDialBtn.setText(getResources().getString(
					R.string.edial_dial_press_sim1));
			mCardTwoDialBtn.setText(getResources().getString(
					R.string.edial_dial_press_sim2));
		} else {
			mCardOneDialBtn.setVisibility(View.VISIBLE);
			mCardTwoDialBtn.setVisibility(View.GONE);
			mCardOneDialBtn.setText(getResources().getString(
					R.string.edial_dial_press));
		}
	}

	@Override
	public void afterTextChanged(Editable inputstr) {
		AppLog.d(TAG, "===afterTextChanged"+inputstr.toString());
		updateDigitsHint(inputstr.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void initMediaSource() {
		AppLog.d(TAG, "joe.DialerMainActivity.initMediaSource In");
		synchronized (mToneLock) {
			initMediaSourcePre(this);
		}
		AppLog.d(TAG, "joe.DialerMainActivity.initMediaSource End");
	}

	@Override
	protected void onBottomMenuItemClick(int index) {
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentLayout(R.layout.edial_dialpad_main);
		AppLog.d(TAG, "joe.DialerMainActivity.onCreate In");
		inputEditText = (EditText)getContentLayout().findViewById(R.id.input_box);
		del_btn = (ImageView)getContentLayout().findViewById(R.id.del_btn);
		mCardOneDialBtn = (TextView)getContentLayout().findViewById(R.id.card_one_call_btn);
		mCardOneDialBtn.setOnClickListener(listener);
		mCardTwoDialBtn = (TextView)getContentLayout().findViewById(R.id.card_two_call_btn);
		mCardTwoDialBtn.setOnClickListener(listener);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		AppLog.d(TAG,"===DialerMainActivity onCreate displayWidth="+displayWidth);
		AppLog.d(TAG,"===DialerMainActivity onCreate displayHeight="+displayHeight);
		
		input_rv = (RelativeLayout)getContentLayout().findViewById(R.id.input_rv);
		// The input area gets full width and displayHeight / 6.5 height, which is 196 px on a 1280
		// px screen. getEditTextHeight falls back to this height before layout.
		LinearLayout.LayoutParams lp_input = (LinearLayout.LayoutParams) input_rv.getLayoutParams();
		lp_input.width = displayWidth;
		lp_input.height = (int)(displayHeight/6.5);
		input_rv.setLayoutParams(lp_input);

		Resources resources = getResources();
		 
		del_btn.setOnClickListener(listener); 
		del_btn.setOnLongClickListener(this);

		// Added before the extras text is set below, so that text also triggers resizing and the
		// delete-button check.
		inputEditText.addTextChangedListener(this);
		
		String inputNumberHint = resources.getString(R.string.edial_input_hint);
		inputEditText.setHint(inputNumberHint);

		add_contacts =(LinearLayout)getContentLayout().findViewById(R.id.add_contacts_btn);
		add_contacts.setOnClickListener(listener);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) add_contacts.getLayoutParams();

		// The add-contact bar is displayWidth / 1.03 wide and displayHeight / 9.15 high, which is
		// 699 by 139 px on a 720 by 1280 screen.
		lp1.width = (int) (displayWidth / 1.03);
		lp1.height = (int) (displayHeight / 9.15);
		lp1.gravity = Gravity.CENTER_HORIZONTAL;
		lp1.bottomMargin = 10;
		add_contacts.setLayoutParams(lp1);

		// Falls back to 1 when the system setting is missing.
		fontScale = Settings.System.getFloat(getContentResolver(),
				Settings.System.FONT_SCALE, DEFAULT_FONT_SCALE);
		
		hideIMM();
		initHaptic(true);
		updateMultiDialButton();
		setupKeypad();
        // A "Key_sms_number" extra fills the number with the cursor at its end, once.
        Bundle bundle=getIntent().getExtras();
		if(null!=bundle){
			String smsNumberString=bundle.getString("Key_sms_number", "");
			inputEditText.setText(smsNumberString);
			inputEditText.setSelection(smsNumberString.length());
		}
		AppLog.d(TAG, "joe.DialerMainActivity.onCreate End");
	}


	@Override
	protected void onCreateMiOptionsMenu() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, "joe.DialerMainActivity.onDestroy In ");
		// Stops, releases and nulls every shared player under mToneLock. The null slots let the
		// next initMediaSource create them again.
		synchronized (mToneLock) {
            for (int i = 0; i < mediaPlayer.length; i++) {
                if (mediaPlayer[i] != null) {
                    mediaPlayer[i].stop();
                    mediaPlayer[i].release();
                    mediaPlayer[i] = null;
                }
            }
		}
		AppLog.d(TAG, "joe.DialerMainActivity.onDestroy End ");
	}

	@Override
	public boolean onLongClick(View view) {
		// Returning true consumes the long press, so the normal click does not also fire. Zero
		// enters a plus via KEYCODE_PLUS, and delete clears the whole box.
		boolean isConsumeEvent = false;
		switch (view.getId()) {
		case R.id.zero:
			keyPressed(KeyEvent.KEYCODE_PLUS);
			isConsumeEvent = true;
			break;
		case R.id.del_btn:
			inputEditText.setText("");
			isConsumeEvent = true;
			break;
		default:
			break;
		}
		return isConsumeEvent;
	}

	@Override
	protected void onOptionMenuItemClick(int index) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareMiOptionsMenu() {
	}

	@Override
	public void onPressed(View view, boolean pressed) {
		// Only the press edge is handled and releases are ignored. Key ids map to the same codes
		// as in the click listener.
		if (pressed) {
			int buttonID = view.getId();
			switch (buttonID) {
			case R.id.one:
				keyPressed(KeyEvent.KEYCODE_1);
				break;
			case R.id.two:
				keyPressed(KeyEvent.KEYCODE_2);
				break;
			case R.id.three:
				keyPressed(KeyEvent.KEYCODE_3);
				break;
			case R.id.four:
				keyPressed(KeyEvent.KEYCODE_4);
				break;
			case R.id.five:
				keyPressed(KeyEvent.KEYCODE_5);
				break;
			case R.id.six:
				keyPressed(KeyEvent.KEYCODE_6);
				break;
			case R.id.seven:
				keyPressed(KeyEvent.KEYCODE_7);
				break;
			case R.id.eight:
				keyPressed(KeyEvent.KEYCODE_8);
				break;
			case R.id.nine:
				keyPressed(KeyEvent.KEYCODE_9);
				break;
			case R.id.star:
				keyPressed(KeyEvent.KEYCODE_STAR);
				break;
			case R.id.zero:
				keyPressed(KeyEvent.KEYCODE_0);
				break;
			case R.id.pound:
				keyPressed(KeyEvent.KEYCODE_POUND);
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.d(TAG, "joe.DialerMainActivity.onResume In");
        // Refills missing key players. Then the delete button and digit size are brought in line
        // with any text the box kept.
        initMediaSource();
		if(TextUtils.isEmpty(inputEditText.getText())){
			del_btn.setVisibility(View.GONE);
		} else {
			del_btn.setVisibility(View.VISIBLE);
		}

		updateDigitsHint(inputEditText.getText().toString());
		AppLog.d(TAG, "joe.DialerMainActivity.onResume End");
	}

	@Override
	public void onTextChanged(CharSequence inputstr, int arg1, int arg2,
			int arg3) {
		// The delete button is hidden while the box is empty and shown otherwise, updated on every
		// change.
		if(TextUtils.isEmpty(inputstr.toString())){
			del_btn.setVisibility(View.GONE);
		} else {
			del_btn.setVisibility(View.VISIBLE);
		}
	}

}
