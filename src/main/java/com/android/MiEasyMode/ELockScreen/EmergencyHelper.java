/*
 * Shows a help screen for the emergency feature, with a speaker button that reads the help text
 * aloud through the app's shared TtsManager and a bottom item that opens EmergencySecondSettings.
 * Speaking needs an installed "tts" package, as checked through ApkManagerFactory, and a second
 * tap while it is speaking stops it. onPause also stops speech, and the bottom item sets
 * setFirstTime(0) before finishing this screen.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.ApkManager.ApkManagerFactory;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;
import com.android.MiEasyMode.speechService.TtsManager;

public class EmergencyHelper extends BaseActivity implements View.OnClickListener {
	private ImageView mEmergencySetSpeaker;
	public emergencyNumberUtil myEmergencyNumberUtil;
	private TextView mySetNumTextView;

	private final int BOTTOM_MENU_FIRST = 0;
	/**
	 * Taken from the application object in onCreate, so all screens share one TTS instance.
	 */
	private TtsManager mTtsMger = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.lock_emergency_helper);
		showBottomMenu(true);
		mEmergencySetSpeaker = (ImageView) getContentLayout().findViewById(
				R.id.speaker);
		mEmergencySetSpeaker.setOnClickListener(this);
		if (mTtsMger == null) {
			mTtsMger = LauncherApplication.getApplication().getTtsManager();
		}
		myEmergencyNumberUtil = new emergencyNumberUtil(this);

	}

	@Override
	public void onClick(View v) {
		if (v == mEmergencySetSpeaker) {
			AppLog.e("mq", "mEmergencySetSpeaker");
			// Nothing happens unless the "tts" package is reported installed.
			if (ApkManagerFactory.getApkManager().checkInstalledApk(this,
					"tts")) {
				if (mTtsMger != null) {
					// Toggle reading the help text aloud
					if (!mTtsMger.isSpeaking()) {
						// QUEUE_ADD puts the text after anything already queued rather than
						// cutting it off.
						mTtsMger.speak(getResources().getString(
								R.string.lock_help_first_text),
								TextToSpeech.QUEUE_ADD, null);
					} else {
						mTtsMger.stop();
					}
				}
			}
		}
	}

	@Override
	protected void onCreateMiOptionsMenu() {
		addBottomMenuItem(new CommonMenuItem(R.string.lock_set_help_number, BOTTOM_MENU_FIRST));
	}

	@Override
	protected void onPrepareMiOptionsMenu() {
	}

	@Override
	protected void onOptionMenuItemClick(int id) {
	}

	@Override
	protected void onBottomMenuItemClick(int itemId) {

		if (itemId == BOTTOM_MENU_FIRST) {
			Intent intent = new Intent();
			intent.setClass(this, EmergencySecondSettings.class);
			startActivity(intent);
			// setFirstTime(0) is written before finish(), so back navigation from the settings
			// screen does not return here.
			myEmergencyNumberUtil.setFirstTime(0);
			this.finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops speech on pause so the help text does not keep playing after the user leaves this
		// screen.
		if (mTtsMger != null) {
			mTtsMger.stop();
		}
	}

	protected void onDestory() {
		super.onDestroy();
		mTtsMger = null;
	}
}
