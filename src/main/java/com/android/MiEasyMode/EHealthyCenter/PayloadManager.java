/*
 * Sends the JSON held in EHealthyCenterManager.mJson through a StatisticsClient on a worker
 * thread. setContext must run first: ensureRunning returns without sending while no context is
 * stored. ensureRunning starts a thread only while the static running flag is clear, and it sets
 * the flag before the thread starts. run clears it in its finally block, so a send that throws
 * still lets the next ensureRunning call start another.
 */
package com.android.MiEasyMode.EHealthyCenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talletia.statistics.sdk.StatisticsClient;

public class PayloadManager implements Runnable {
    private static final String TAG = "PayloadManager";
    private static Context appContext = null;
    private static PayloadManager instance;
    private static volatile boolean running;
    private SharedPreferences prefs;

    private PayloadManager() {
    }

    private void directlySend() {
        Log.d(TAG, "run mJson == " + EHealthyCenterManager.mJson.toString());
        int sendMessage = new StatisticsClient().postJSON(EHealthyCenterManager.mJson.toString());
        // The result of postJSON decides the follow-up: only a positive value calls
        // EHealthyCenterManager.revertTimes, and zero or a negative value leaves it uncalled.
        if (sendMessage > 0) {
            EHealthyCenterManager.revertTimes();
        }
        Log.d(TAG, "run http result = " + sendMessage);
    }

    public static PayloadManager getInstance() {
        if (instance == null) {
            instance = new PayloadManager();
        }
        return instance;
    }

    public synchronized void ensureRunning() {
        Log.d(TAG, "ensureRunning");
        if (appContext == null) {
            Log.d(TAG, "ensureRunning context is null");
            return;
        }
        if (!running) {
            running = true;
            new Thread(this).start();
        } else {
            Log.d(TAG, "ensureRunning running == true");
        }
    }

    public void init() {
    }

    @Override
    public void run() {
        try {
            directlySend();
        } catch (Exception e) {
            Log.d(TAG, "run Exception e == " + e.getMessage());
        } finally {
            running = false;
        }
        Log.d(TAG, "run running == " + running);
    }

    public void setContext(Context context) {
        this.prefs = context.getSharedPreferences("HEALTHYCENTER", Context.MODE_PRIVATE);
        appContext = context;
    }
}
