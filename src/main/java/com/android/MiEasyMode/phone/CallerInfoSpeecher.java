/*
 * Speaks caller text through a text-to-speech engine on the alarm stream, setting the ring stream
 * low and the alarm stream loud while it speaks and putting both back afterwards. speechCallerInfo
 * creates the engine; once initialization succeeds, it records the current volumes and posts the
 * text to a handler, which changes the volumes and queues the utterance. The completion callback
 * restores the volumes. closeSpeechEngin queues a shutdown on the same handler, while dispose
 * shuts down at once and drops the context.
 */
package com.android.MiEasyMode.phone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class CallerInfoSpeecher {
    private static final String TAG = "CallerInfoSpeecher";

    private Context mContext;

    private static int RING_VOLUME = 1;
    private static int SPEECH_VOLUME = RING_VOLUME * 6;
    TextToSpeech mTts = null;
    /**
     * A value of -1, or any value of 0 or below, means no volumes are held, and both the change
     * and restore steps then do nothing.
     */
    private int originalRingVolume = -1;
    private int originalAlarmVolume = -1;
    private final String callerUtteranceId = "caller_info";

    Handler mSpeechHandler;
    private static final int SPEAK_CALLER = 100;
    private static final int CLOSE_SPEECH_ENGIN = 101;

    public CallerInfoSpeecher(Context context) {
        this.mContext = context;
        // Six sevenths of the alarm stream's maximum in integer arithmetic; for example, a maximum
        // of 7 gives 6 and a maximum of 15 gives 90 / 7 = 12. The field is static, so each new
        // instance overwrites it for all.
        SPEECH_VOLUME = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM) * 6 / 7;
        Log.e(TAG, "CallerInfoSpeecher() SPEECH_VOLUME = " + SPEECH_VOLUME);
        // Created with no Looper argument, so messages run on the thread that built this object,
        // which must have a Looper.
        mSpeechHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SPEAK_CALLER:
                        // dispose may have shut the engine down after this was queued.
                        if (mTts == null) {
                            break;
                        }
                        changeOriginalVolume();
                        String strCallerInfo = (String) msg.obj;
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                                String.valueOf(AudioManager.STREAM_ALARM));
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, callerUtteranceId);
                        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0f");
                        Log.e(TAG, "mSpeechHandler SPEAK_CALLER callerInfo = " + strCallerInfo);
                        // QUEUE_ADD appends the text after anything the engine is already speaking
                        // instead of cutting it off.
                        mTts.speak(strCallerInfo, TextToSpeech.QUEUE_ADD, params);
                        break;
                    case CLOSE_SPEECH_ENGIN:
                        shutdownTextToSpeech();
                        break;
                }
            }
        };
    }

    /**
     * Ring drops to 1 and alarm rises to SPEECH_VOLUME; flag 0 shows no volume UI.
     */
    private void changeOriginalVolume() {
        if (originalRingVolume <= 0) {
            return;
        } else {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_RING, RING_VOLUME, 0);
            am.setStreamVolume(AudioManager.STREAM_ALARM, SPEECH_VOLUME, 0);
            Log.e(TAG, "changeOriginalVolume() SPEECH_VOLUME = " + SPEECH_VOLUME);
        }
    }

    private void restoreOriginalVolume() {
        if (originalRingVolume <= 0) {
            return;
        } else {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            Log.e(TAG, "restoreOriginalVolume() originalRingVolume = " + originalRingVolume);
            am.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, 0);
            Log.e(TAG, "restoreOriginalVolume() STREAM_RING = "
                    + am.getStreamVolume(AudioManager.STREAM_RING));
            Log.e(TAG, "restoreOriginalVolume() originalAlarmVolume = " + originalAlarmVolume);
            am.setStreamVolume(AudioManager.STREAM_ALARM, originalAlarmVolume, 0);
            Log.e(TAG, "restoreOriginalVolume() STREAM_ALARM = "
                    + am.getStreamVolume(AudioManager.STREAM_ALARM));
            Log.e(TAG, "restoreOriginalVolume() SPEECH_VOLUME = " + SPEECH_VOLUME);
            // Resetting to -1 makes a second restore, such as completion followed by shutdown,
            // leave the volumes alone.
            originalRingVolume = -1;
            originalAlarmVolume = -1;
        }
    }

    /**
     * Volumes are put back before the engine stops, and clearing mTts lets the next
     * speechCallerInfo build a fresh engine.
     */
    private void shutdownTextToSpeech() {
        restoreOriginalVolume();
        if (mTts == null) {
            Log.e(TAG, "shutdownTextToSpeech() mTts is already null");
        } else {
            if (mTts.isSpeaking()) {
                mTts.stop();
            }
            mTts.shutdown();
            mTts = null;
            Log.e(TAG, "shutdownTextToSpeech() done");
        }
    }

    /**
     * Shutdown goes through the handler, so it runs after any speak message already queued there.
     */
    public void closeSpeechEngin() {
        mSpeechHandler.sendEmptyMessage(CLOSE_SPEECH_ENGIN);
    }

    /**
     * Runs on the caller's thread at once; speechCallerInfo must not be called afterwards, since
     * it reads mContext.
     */
    public void dispose() {
        // restoring the volume still needs the context
        shutdownTextToSpeech();
        mContext = null;
    }

    /**
     * Speech happens only when no engine exists yet: while an engine exists, a call does nothing
     * and its text is dropped. The text is spoken only from this new engine's init callback.
     */
    public void speechCallerInfo(final String strCallerInfo) {
        if (mTts == null) {
            final AudioManager audioManager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
            mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    // An engine that failed to start speaks nothing, so the volumes stay as they
                    // are.
                    if (status != TextToSpeech.SUCCESS) {
                        return;
                    }
                    originalRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    originalAlarmVolume = audioManager
                            .getStreamVolume(AudioManager.STREAM_ALARM);
                    Log.e(TAG, "speechCallerInfo() onInit originalRingVolume = " + originalRingVolume + "   originalAlarmVolume = " + originalAlarmVolume);
                    // A silent ringer means nothing is spoken, and with the recorded ring volume
                    // at 0 or below, the change and restore steps are skipped too.
                    if (originalRingVolume <= 0) {
                        Log.e(TAG, "skipping ring because volume is zero");
                        return;
                    }
                    // Hands the text to the handler instead of speaking inside the init callback.
                    mSpeechHandler.obtainMessage(SPEAK_CALLER, strCallerInfo).sendToTarget();
                }
            }, "com.iflytek.tts");
            // The completion listener is set right after construction, possibly before
            // initialization has finished, and it restores the volumes when the caller utterance
            // ends.
            int ret = mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                public void onUtteranceCompleted(String utteranceId) {
                    Log.e(TAG, "mOnUtteranceCompletedListener() utteranceId = " + utteranceId);
                    restoreOriginalVolume();
                }
            });
            Log.e(TAG, "ret = " + ret);
        }
    }

}
