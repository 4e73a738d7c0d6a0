/*
 * Voice broadcast settings screen with three checkboxes: dialer, clock and in-call voice. Each one
 * saves a boolean under its tag key in the shared "PREFERENCE_DESKTOP_SETTINGS" file, with true as
 * the default. onCreate first probes the phone app for a class by loading its APK through a
 * PathClassLoader, then builds the rows. The dialer row is hidden unless isZhOrTW passes.
 */
package com.android.MiEasyMode.ESettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.R;

import dalvik.system.PathClassLoader;

public class DesktopSettingsVoice extends BaseActivity {

    private static final String TAG = "DesktopSettingsVoice";
    private SharedPreferences preferences;
    /**
     * Becomes true only when the class lookup in onCreate succeeds.
     */
    private boolean showPhone = false;

    private String[] voiceTitles ;
    /**
     * Parallel by index to voiceIDs and to voiceTitles.
     */
    private String[] tags = {"Settings_Voice_Dialer" , "Settings_Voice_Clock" , "Settings_Voice_Incall"};
    private int[] voiceIDs = {R.id.voice_dialer , R.id.voice_clock , R.id.voice_in_call};
    private View[] voiceViews;


    @Override
    protected void onCreateMiOptionsMenu() {  }

    @Override
    protected void onPrepareMiOptionsMenu() {   }

    @Override
    protected void onOptionMenuItemClick(int id) {   }

    @Override
    protected void onBottomMenuItemClick(int id) {  }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Check whether the phone app provides the easy-mode in-call UI
		String phonePackageName = "com.android.phone";
		String className = phonePackageName+".InCallTouchUiEasyMode";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(phonePackageName, 0);
	        // The PathClassLoader reads the installed APK at sourceDir, with the system loader as
	        // parent, so Class.forName can find a class that lives in another app. Passing
	        // initialize=true also runs the class's static initializers. Either caught exception
	        // leaves showPhone false.
	        ClassLoader phoneClassLoader = new PathClassLoader(appInfo.sourceDir,ClassLoader.getSystemClassLoader());
	        Class<?> c = Class.forName(className,true, phoneClassLoader);
			showPhone = true;
			AppLog.e("DesktopSettingsVoice" ,"onCreate() c = "+c);
		} catch (ClassNotFoundException e) {
			AppLog.e("DesktopSettingsVoice" ,"onCreate() ClassNotFoundException = "+e);
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.e("DesktopSettingsVoice" ,"onCreate() NameNotFoundException = "+e);
			e.printStackTrace();
		}


		voiceTitles = new String[]{getString(R.string.launcher_dialer_voice) , getString(R.string.launcher_clock_voice) , getString(R.string.launcher_incall_voice)};

		// Must be assigned before init(), which reads every checkbox state from it.
		preferences = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE);

		setContentLayout(R.layout.launcher_desktop_setting_detail_voice);
		setTitle(R.string.launcher_voice_broadcast_settings);

		init();

	}

    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean((String) buttonView.getTag(), isChecked);
            editor.commit();
        }
    } ;

	private void init() {
		voiceViews = new View[voiceIDs.length] ;
		for (int i = 0; i < voiceIDs.length; i++) {
			voiceViews[i] = findViewById(voiceIDs[i]);
			CompoundButton button = (CompoundButton) voiceViews[i].findViewById(R.id.checkbox);
			// The state is set before the listener is attached, so loading stored values writes
			// nothing back.
			button.setChecked(preferences.getBoolean(tags[i], true));
			button.setTag(tags[i]);
			button.setOnCheckedChangeListener(listener );
			((TextView)findViewById(voiceIDs[i]).findViewById(R.id.text)).setText(voiceTitles[i]);
		}

		if (!isZhOrTW()) {
			findViewById(voiceIDs[0]).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when the language code ends with "zh". For example, a zh_TW locale gives
	 * language "zh", which returns true, while "en" returns false.
	 */
	private boolean isZhOrTW() {
		boolean isZh = false;
		String language = getResources().getConfiguration().locale.getLanguage();
		if (language != null && language.endsWith("zh")) {
			isZh = true;
		}

		return  isZh;
	}
}
