/*
 * Builds the general settings screen of the easy-mode launcher, with seven rows. Each row gets its
 * title and its Intent by index, so commonIDs, commonTitles and commonItents must keep the same
 * order. init wires the rows, a weather checkbox saved in the "PREFERENCE_DESKTOP_SETTINGS"
 * preferences, and a font dialog whose radio buttons save a size tag and then restart this
 * activity. A row tap opens the font dialog, launches the call or notification tone picker for a
 * result, or starts the row's Intent. onActivityResult makes the picked tone the system default
 * and stores it back in that row's Intent, so the picker shows it as the current choice next time.
 */
package com.android.MiEasyMode.ESettings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.AppUtils;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

import java.util.Locale;

public class DesktopSettingsCommon extends BaseActivity  {


	/**
	 * Indexed like commonIDs. initIntents leaves slot 1 (the weather row) null, so that row's tag
	 * is null and tapping it starts nothing.
	 */
	private Intent[] commonItents ;

	private CompoundButton[] buttons;
	/**
	 * Request codes that onActivityResult uses to tell which picker returned.
	 */
	private final int RINGTONE_CODE = 1 ,NOTIFICATION_CODE = 2 ,FONT_CODE = 3;
	private Context mContext;
    /**
     * Code elsewhere refers to rows by fixed index: 1 is weather, 2 is font, 4 is call tone, 5 is
     * notification tone and the last is lock. Reordering this array means updating those indexes
     * too.
     */
    private int[] commonIDs = new int[]{R.id.voice_broadcast ,R.id.show_wether, R.id.font_setting ,
                                                 R.id.wallpaper_settings ,R.id.ringtone_settings ,
                                                 R.id.noticetone_settings  ,R.id.lock_us};
    private String[] commonTitles ;

	/**
	 * Values saved under "Settings_Font". The array is parallel to fontIDs and to the size and
	 * name arrays in initRD. Index 1, "NORMAL", is the default when nothing is saved yet.
	 */
	private String[] fontsTags = new String[]{"BIG" , "NORMAL" , "SMALL"} ;
	private int[] fontIDs = new int[]{R.id.font_size_big , R.id.font_size_mediun , R.id.font_size_small } ;
	private SharedPreferences preferences ;

	private View[] commonViews ;

	private Locale mCurrentLocale ;

	/**
	 * Checkbox inside row 1. Its tag holds the preference key that checkedChangeListener writes
	 * to.
	 */
	CompoundButton wetherbButton ;


    @Override
    protected void onCreateMiOptionsMenu() {  }

    @Override
    protected void onPrepareMiOptionsMenu() {   }

    @Override
    protected void onOptionMenuItemClick(int id) {  }

    @Override
    protected void onBottomMenuItemClick(int id) {  }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentLayout(R.layout.launcher_desktop_setting_common);
		setTitle(R.string.launcher_normal_settings);
		
		// Must be assigned before init(), because initRD and initState both read from it.
		preferences = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE);
		
		init();
		mCurrentLocale = Locale.getDefault();
	}



	View fontChoser  ;
    Dialog fontDialog ;
	/**
	 * Order matters here: fontChoser must be inflated before initRD looks up the radio buttons
	 * inside it, and initIntents must run before the loop tags each row with commonItents[i].
	 */
	private void init() {
		fontChoser = getLayoutInflater().inflate(R.layout.launcher_desktop_setting_detail_font, null);
		
		fontDialog =  new Dialog(this);
		fontDialog.setContentView(R.layout.launcher_desktop_setting_detail_font);
		fontDialog.setTitle(R.string.launcher_font_settings);
		// This second setContentView replaces the first one, so the dialog shows the same
		// fontChoser instance whose buttons initRD configures.
		fontDialog.setContentView(fontChoser);
		
		commonViews = new View[commonIDs.length] ;
		commonTitles = new String[]{getString(R.string.launcher_voice_broadcast) , 
                                 getString(R.string.launcher_chose_weather),
                                 getString(R.string.launcher_font_settings)  ,
                                 getString(R.string.launcher_chose_screenlock_wallpaper)  ,
                                 getString(R.string.launcher_chose_call_ringtone) ,
                                 getString(R.string.launcher_chose_notice_ringtone) ,
                                 getString(R.string.launcher_menu_lock)} ;
		
		initRD() ;

        initIntents();

		for (int i = 0; i < commonIDs.length; i++) {
			commonViews[i] = findViewById(commonIDs[i]);
			((TextView)commonViews[i].findViewById(R.id.text)).setText(commonTitles[i]);
			// The click listener reads this tag back as the Intent to start.
			commonViews[i].setTag(commonItents[i]);
			commonViews[i].setOnClickListener(clickListener);
		}
		wetherbButton = (CompoundButton)commonViews[1].findViewById(R.id.checkbox) ;

		wetherbButton .setTag("Settings_Show_Weather") ;
		wetherbButton.setOnCheckedChangeListener(checkedChangeListener);
		// Hide the weather option when the weather app is not installed
		try {
			// Any exception from this lookup hides row 1, not only a missing package.
			getPackageManager().getApplicationInfo("com.hf", 0);
		} catch (Exception e) {
			commonViews[1].setVisibility(View.GONE);
		}

		// When AppUtils.existDefaultLauncherIsEasyMode reports true, the last row (lock) is
		// hidden.
		if (AppUtils.existDefaultLauncherIsEasyMode(mContext)) {
	       commonViews[commonIDs.length-1].setVisibility(View.GONE);
		}

		// Runs after the listener is attached. If the stored value (default true) differs from the
		// layout's initial state, setChecked fires checkedChangeListener, which writes the same
		// value back.
		initState();
	}
	
	/**
	 * Stores the button's state under the key held in its tag. commit() writes synchronously
	 * before returning.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean((String) buttonView.getTag(), isChecked);
			editor.commit();
		}
	};

    /**
     * Slot 2 targets this class with a "subsettings" extra, but the click listener shows
     * fontDialog for row 2 instead of starting that Intent. Both tone pickers preselect the
     * default URI as it was read at this moment, until onActivityResult replaces it.
     */
    private void initIntents(){
        commonItents = new Intent[commonIDs.length] ;
        Intent voiceIntent = new Intent(this , DesktopSettingsVoice.class);
        commonItents[0] = voiceIntent;

        Intent fontIntent = new Intent(this , DesktopSettingsCommon.class);
        fontIntent.putExtra("subsettings", R.layout.launcher_desktop_setting_detail_font);
        commonItents[2] = fontIntent;

        Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        commonItents[3] = wallpaperIntent;

        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.launcher_chose_call_ringtone));
        commonItents[4]  = ringtoneIntent;

        Intent notificationIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
        notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.launcher_chose_notice_ringtone));
        commonItents[5] = notificationIntent;

        Intent lockIntent = new Intent(this , ELauncherLock.class);
        commonItents[6] = lockIntent;
    }

	/**
	 * The dimensions from getDimension are in pixels, which is why COMPLEX_UNIT_PX is used. Each
	 * label is drawn in its own size. The radio whose tag equals the saved value is checked; for
	 * example, a saved "SMALL" checks index 2. Checked states are set before the listener is
	 * attached, so this setup does not trigger a save and restart.
	 */
	private void initRD() {
		float[] fontsSizes = new float[]{getResources().getDimension(R.dimen.launcher_fontsize_big) ,
				                     getResources().getDimension(R.dimen.launcher_fontsize_medium) , getResources().getDimension(R.dimen.launcher_fontsize_small)} ;
		
		String[] fontsNames = new String[]{getString(R.string.launcher_font_size_big) , getString(R.string.launcher_font_size_normal) , getString(R.string.launcher_font_size_small)} ;
		
		buttons = new CompoundButton[fontIDs.length] ;
		String tag = preferences.getString("Settings_Font", fontsTags[1]);
		
		for (int i = 0; i < fontsNames.length; i++) {
			RelativeLayout v = (RelativeLayout) fontChoser.findViewById(fontIDs[i]) ;
			TextView textView = (TextView) v.findViewById(R.id.text) ;
			textView.setText(fontsNames[i]);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsSizes[i]);
			
			buttons[i] = (CompoundButton) v.findViewById(R.id.radio_button_view) ;

			if (fontsTags[i].equals(tag)) {
				buttons[i].setChecked(true);
			}else {
				buttons[i].setChecked(false);
			}
			
			buttons[i].setTag(fontsTags[i]);
			buttons[i].setOnCheckedChangeListener(radiochChangeListener);
		}
	}
	
	private void initState() {
		wetherbButton.setChecked(preferences.getBoolean("Settings_Show_Weather", true));
	} ;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rows are told apart by view id. The font row opens the dialog, the two tone rows
			// expect a result back, and every other row starts its tag Intent if it has one.
			if (v.getId() == commonIDs[2]) {
				fontDialog.show();
			} else if (v.getId() == commonIDs[4]) {
				startActivityForResult((Intent) v.getTag(), RINGTONE_CODE);
			} else if (v.getId() == commonIDs[5]) {
				startActivityForResult((Intent) v.getTag(), NOTIFICATION_CODE);
			} else {
				if (v.getTag() != null) {
					startActivity((Intent) v.getTag());
				}
			}
		}
	};
	
	/**
	 * When a button becomes checked, every other button is set false, so at most one stays
	 * checked. Those nested setChecked(false) calls re-enter this listener with an unchecked
	 * button and are ignored by the check below. After that, the tag is saved and the screen is
	 * reloaded.
	 */
	private CompoundButton.OnCheckedChangeListener radiochChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.isChecked()) {
				for (CompoundButton compoundButton : buttons) {
					if (compoundButton == buttonView) {
						compoundButton.setChecked(true);
					}else {
						compoundButton.setChecked(false);
					}
				}
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("Settings_Font", (String)buttonView.getTag());
				editor.commit();
				
				// Restart this screen without animation so the new font size applies
				Intent intent = getIntent() ;
				overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				fontDialog.dismiss();
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);

				// Asks the application object to refresh the home screen after the restart has
				// been issued.
				LauncherApplication app = (LauncherApplication) getApplication() ;
				app.refreshHome();
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RINGTONE_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null && !uri.equals("")) {
						RingtoneManager.setActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE, uri);
						commonItents[4].putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
						commonViews[4].setTag(commonItents[4]);
					}
				}
			}
		} else if (requestCode == NOTIFICATION_CODE) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null && !uri.equals("")) {
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri) ;
					commonItents[5].putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
					commonViews[5].setTag(commonItents[5]);
				}
			}
		}else if (requestCode == FONT_CODE) {
			// Reloads this activity without animation, the same way the font radio listener does.
			Intent intent = getIntent() ;
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	}
	
	
}
