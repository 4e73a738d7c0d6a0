/*
 * Stores payloads as one JSON array string under a single preference key. putPayload appends to
 * it. run, started by ensureRunning on its own thread, posts a snapshot and then removes only the
 * snapshot's entries. Each read and write of the array happens under the instance lock, while the
 * post runs outside it so puts are not blocked.
 */
package com.talletia.statistics.sdk.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.statistics.sdk.CollectionSendResult;
import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.StatisticsClient;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton that keeps payloads in the "STATISTICS" preferences until a send
 * succeeds, and posts them as one JSON array on a background thread. The
 * running flag allows at most one send at a time.
 */
public class PayloadManager implements Runnable {
	static final String PREFS = "STATISTICS";
	private static final String KEY_PAYLOADS = "payloads";
	/**
	 * Static and set by setContext; every load and save goes through it, so it must be set before
	 * the first put or send.
	 */
	private static Context appContext = null;
	private static PayloadManager instance;
	/**
	 * Guarded by the instance lock; true from ensureRunning until the worker's finally block.
	 */
	private boolean running;
	private CollectionSendResult csr;

	private PayloadManager() {
	}

	public static synchronized PayloadManager getInstance() {
		if (instance == null) {
			instance = new PayloadManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		appContext = context;
	}

	public void init() {
	}

	public synchronized void ensureRunning(CollectionSendResult csr) {
		// A call made while a send is running is dropped, and its callback is never called.
		if (!running) {
			running = true;
			this.csr = csr;
			new Thread(this).start();
		} else {
			Log.v("Already sending...");
		}
	}

	/**
	 * Stores the payload at once, so that it outlasts a crash.
	 */
	public synchronized void putPayload(Payload payload) {
		try {
			// Reads, appends and writes back the whole array under the lock, so two puts cannot
			// lose each other's entry. An unparseable stored array makes the new payload be
			// dropped.
			save(load().put(payload.root));
		} catch (JSONException e) {
			Log.e("Payload not stored.", e);
		}
	}

	@Override
	public void run() {
		// csr was set before this thread started
		CollectionSendResult result = csr;
		boolean sent = false;
		try {
			JSONArray payloads;
			synchronized (this) {
				payloads = load();
			}
			// An empty store counts as sent without any network call; otherwise sending succeeds
			// only when postJSON returns its 2xx status.
			sent = payloads.length() == 0 || new StatisticsClient().postJSON(payloads.toString()) > 0;
			if (sent) {
				// what was put during the send stays for the next one
				synchronized (this) {
					JSONArray stored = load();
					JSONArray rest = new JSONArray();
					// Drops exactly the snapshot's entries: with 3 sent and 2 put during the post,
					// stored has 5 and rest keeps entries 3 and 4.
					for (int i = payloads.length(); i < stored.length(); i++) {
						rest.put(stored.get(i));
					}
					save(rest);
				}
			}
		} catch (JSONException e) {
			Log.e("Stored payloads unreadable.", e);
		} finally {
			synchronized (this) {
				// Reset before the callback runs, so the callback may start the next send.
				running = false;
			}
		}
		if (result != null) {
			// Runs on the worker thread.
			result.onResult(sent);
		}
	}

	private JSONArray load() throws JSONException {
		// A missing key reads as an empty array; a corrupt value throws.
		return new JSONArray(prefs().getString(KEY_PAYLOADS, "[]"));
	}

	private void save(JSONArray payloads) {
		prefs().edit().putString(KEY_PAYLOADS, payloads.toString()).commit();
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
