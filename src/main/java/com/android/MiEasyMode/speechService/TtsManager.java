/*
 * Wraps one TextToSpeech instance bound to a named engine package and forwards its callbacks to a
 * Handler supplied by the caller. getInstance builds the singleton, whose constructor starts
 * binding the engine. onInit then selects the engine by package name, or clears mTts on failure.
 * Callers set a Handler with setHander and register a listener, and each callback posts a Message
 * whose what is one of the MSG_ codes and whose obj is the utterance id. Once mTts is null, after
 * a failed init or shutdown, each operation returns -1 or false.
 */
package com.android.MiEasyMode.speechService;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.android.MiEasyMode.Common.app.AppLog;

import java.util.HashMap;

public final class TtsManager {

    /**
     * Values placed in Message.what for messages sent to mTtsHandler.
     */
    public static final int MSG_TTS_COMPLETED = 1;
    public static final int MSG_TTS_BUFFER_ONDONE = 2;
    public static final int MSG_TTS_BUFFER_ONERROR = 3;
    public static final int MSG_TTS_BUFFER_ONSTART = 4;

    private static final String TAG = "TTS/TtsManager";

    private TextToSpeech mTts = null;

    private Handler mTtsHandler = null;

    /**
     * Result of setEngineByPackageName in onInit. It stays -1 until initialization succeeds.
     */
    private int mTtsBind = -1;

    private static TtsManager instance = null;

    private TextToSpeech.OnInitListener mTtsInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // onInit arrives after the constructor has returned. On failure mTts is cleared, so
            // every later call takes its null branch.
            if (status == TextToSpeech.SUCCESS) {
                AppLog.e(TAG, "initTts(): mTts SUCCESSl");
                if (mTts != null) {
                    mTtsBind = mTts.setEngineByPackageName("com.iflytek.tts");
                    AppLog.v(TAG, "initTts(): onInit mTtsBind= " + mTtsBind);
                }

            } else {
                mTts = null;
            }
        }
    };
    private UtteranceProgressListener mProgresslistener = new UtteranceProgressListener() {

        @Override
        public void onDone(String utteranceId) {
            if (mTtsHandler != null) {
                AppLog.d(TAG, "UtteranceProgressListener........MSG_TTS_BUFFER_ONDONE utteranceId="
                        + utteranceId);
                // A zero delay queues the message at once on the handler's thread, so the engine's
                // callback is handled there rather than on the engine's own thread.
                Message msg = mTtsHandler.obtainMessage();
                msg.what = MSG_TTS_BUFFER_ONDONE;
                msg.obj = utteranceId;
                mTtsHandler.sendMessageDelayed(msg, 0);
            }
        }

        @Override
        public void onError(String utteranceId) {
            if (mTtsHandler != null) {
                AppLog.d(TAG,
                        "UtteranceProgressListener........MSG_TTS_BUFFER_ONERROR utteranceId="
                        + utteranceId);
                Message msg = mTtsHandler.obtainMessage();
                msg.what = MSG_TTS_BUFFER_ONERROR;
                msg.obj = utteranceId;
                mTtsHandler.sendMessageDelayed(msg, 0);
            }
        }

        @Override
        public void onStart(String utteranceId) {
            if (mTtsHandler != null) {
                AppLog.d(TAG,
                        "UtteranceProgressListener........MSG_TTS_BUFFER_ONSTART utteranceId="
                        + utteranceId);
                Message msg = mTtsHandler.obtainMessage();
                msg.what = MSG_TTS_BUFFER_ONSTART;
                msg.obj = utteranceId;
                mTtsHandler.sendMessageDelayed(msg, 0);
            }

        }

    };

    /**
     * Older completion-only callback, registered separately through
     * setOnUtteranceCompletedListener and reported as MSG_TTS_COMPLETED.
     */
    private TextToSpeech.OnUtteranceCompletedListener mCompletedlistener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (mTtsHandler != null) {
                AppLog.d(TAG,
                        "mCompletedlistener........MSG_TTS_COMPLETED utteranceId="
                        + utteranceId);
                Message msg = mTtsHandler.obtainMessage();
                msg.what = MSG_TTS_COMPLETED;
                msg.obj = utteranceId;
                mTtsHandler.sendMessageDelayed(msg, 0);
            }
        }

    };

    public static TtsManager getInstance(Context context) {
        AppLog.d(TAG, "TtsManager GetInstance..............");
        // A null context returns null without creating the instance, so callers must check the
        // result.
        if (context == null) {
            AppLog.d(TAG, "TtsManager GetInstance....context == null");
            return null;
        }
        // Double-checked: the outer test skips locking once the instance exists, and the inner
        // test stops two threads from both constructing one.
        if (instance == null) {
            synchronized (TtsManager.class) {
                if (instance == null) {
                    instance = new TtsManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each call starts a new engine binding of its own, separate from the shared instance.
     */
    public TtsManager(Context context) {
        AppLog.d(TAG, "TtsManager()..............");
        mTts = new TextToSpeech(context, mTtsInitListener, "com.iflytek.tts");
    }

    public boolean isSpeaking() {
        return mTts == null ? false : mTts.isSpeaking();
    }

    /**
     * The handler may be null or replaced at any time. While it is null, callbacks post nothing.
     */
    public void setHander(Handler hander) {
        this.mTtsHandler = hander;
    }

    /**
     * Returns -1 when there is no engine, otherwise the status code from TextToSpeech.
     */
    public int setOnUtteranceCompletedListener() {
        return mTts == null ? -1 : mTts
                .setOnUtteranceCompletedListener(mCompletedlistener);
    }

    public int setOnUtteranceProgressListener() {
        return mTts == null ? -1 : mTts
                .setOnUtteranceProgressListener(mProgresslistener);
    }

    public int setSpeechRate(float speechRate) {
        if (mTts == null) {
            return -1;
        } else {
            AppLog.e(TAG, "setSpeechRate");
            return mTts.setSpeechRate(speechRate);
        }
    }

    public void shutdown() {
        if (mTts != null) {
            AppLog.d(TAG, "destroy");
            mTts.shutdown();
            // getInstance keeps returning this object, so all its operations return -1 or false
            // from here on.
            mTts = null;
        }
    }

    public int speak(String text, int queueMode,
            HashMap<String, String> params) {
        if (mTts == null) {
            return -1;
        } else {
            // Current speech is stopped before the new text is queued, so a still-running
            // utterance is cut off even when queueMode asks to append.
            if (isSpeaking()) {
                stop();
            }
            AppLog.e(TAG, "speak");
            return mTts.speak(text, queueMode, params);
        }
    }

    public int stop() {
        return mTts == null ? -1 : mTts.stop();
    }
}
