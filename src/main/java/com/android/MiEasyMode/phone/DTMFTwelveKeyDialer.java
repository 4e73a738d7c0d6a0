/*
 * Manages the in-call DTMF keypad. openDialer inflates the stub once and wires each key to
 * onClick, which finds the key's index and plays the matching tone through a ToneGenerator made on
 * first use. closeDialer only hides the pad. clearOnDisconnect also frees the tone player, so a
 * press after it builds a new one.
 */
package com.android.MiEasyMode.phone;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewStub;

import com.android.MiEasyMode.R;

/**
 * The in-call twelve-key pad. It is inflated from its stub on the first open; a key press plays
 * the key's DTMF tone.
 */
public class DTMFTwelveKeyDialer implements View.OnClickListener {
    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_VOLUME = 80;

    /**
     * KEY_IDS and KEY_TONES run in parallel, each index pairing a key with its tone: index 10 is
     * star with TONE_DTMF_S. Reordering only one of them makes keys play the wrong tones.
     */
    private static final int[] KEY_IDS = { R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star,
            R.id.pound };
    private static final int[] KEY_TONES = { ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P };

    private ViewStub mStub;
    /**
     * Null until the first open, so isOpened is false until then.
     */
    private View mDialerView = null;
    private ToneGenerator mToneGenerator = null;

    /** The pad takes the stub's place in the in-call screen. */
    public DTMFTwelveKeyDialer(View inCallScreenView, ViewStub stub) {
        mStub = stub;
    }

    public boolean isOpened() {
        return mDialerView != null && mDialerView.getVisibility() == View.VISIBLE;
    }

    public void openDialer(boolean animate) {
        // A ViewStub can be inflated only once, so the inflated view is kept and later opens just
        // show it again.
        if (mDialerView == null) {
            mDialerView = mStub.inflate();
            for (int id : KEY_IDS) {
                mDialerView.findViewById(id).setOnClickListener(this);
            }
        }
        mDialerView.setVisibility(View.VISIBLE);
    }

    public void closeDialer(boolean animate) {
        if (mDialerView != null) {
            mDialerView.setVisibility(View.GONE);
        }
    }

    /** The call is over: the pad closes and its tone player is let go. */
    public void clearOnDisconnect() {
        closeDialer(false);
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    public void onClick(View v) {
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (KEY_IDS[i] == v.getId()) {
                if (mToneGenerator == null) {
                    // Made on the DTMF stream, with the volume on ToneGenerator's 0 to 100 scale.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
                }
                // Each press plays its tone for 150 ms.
                mToneGenerator.startTone(KEY_TONES[i], TONE_LENGTH_MS);
            }
        }
    }
}
