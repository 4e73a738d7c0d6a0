package com.android.MiEasyMode.ELockScreen;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The one emergency alarm, shared by the SOS countdown and the alarm screen: a loud emergency
 * tone on the alarm stream, repeated until it is stopped.
 */
public class EmergencyAlarm {
	private ToneGenerator mTone;

	public void playAlarm() {
		if (mTone == null) {
			mTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			mTone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
		}
	}

	public void stopAlarm() {
		if (mTone != null) {
			mTone.stopTone();
			mTone.release();
			mTone = null;
		}
	}

	public boolean isAlarmOn() {
		return mTone != null;
	}
}
