/*
 * Turns app launches and events into payloads and hands each one straight to PayloadManager to
 * store. Nothing is sent from here. clearPerfs empties that store.
 */
package com.talletia.statistics.sdk.offline;

import android.content.Context;

import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.comm.ConstantDefine.RecordType;
import com.talletia.statistics.sdk.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records app uses and events as payloads that PayloadManager keeps until
 * they are sent.
 */
public class ActionManager {

	/**
	 * Drops all that was collected and not yet sent.
	 */
	public static void clearPerfs(Context context) {
		// Clears the whole preferences file that PayloadManager keeps pending payloads in; commit
		// writes before returning.
		context.getSharedPreferences(PayloadManager.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void increaseAppUse(Context context) {
		// A launch record has no event, so putRecord stores only the launch time for it.
		putRecord(RecordType.LAUNCH, null);
	}

	public static void onEvent(Context context, String eventId, String propId, String text) {
		JSONObject event = new JSONObject();
		try {
			event.put("event_id", eventId);
			event.put("property_id", propId);
			// org.json removes a key put with a null value, so the shorter overloads leave
			// property_id and property_text out.
			event.put("property_text", text);
			event.put("time", Util.offsetTime());
		} catch (JSONException e) {
			Log.e(e.getMessage());
		}
		// The event is stored even if building it failed part way.
		putRecord(RecordType.EVENT, event);
	}

	public static void onEvent(Context context, String eventId, String propId) {
		onEvent(context, eventId, propId, null);
	}

	public static void onEvent(Context context, String eventId) {
		onEvent(context, eventId, null, null);
	}

	private static void putRecord(RecordType type, JSONObject event) {
		Payload payload = new Payload() {
		};
		try {
			payload.setString(type.getTypeValue(), "type");
			payload.setDeviceInfo();
			payload.setVersionInfo();
			if (event != null) {
				payload.putEventArray(new JSONArray().put(event));
			} else {
				// A launch puts the offset time with the keys record, launch and time.
				payload.setString(Util.offsetTime(), "record", "launch", "time");
			}
		} catch (JSONException e) {
			Log.e(e.getMessage());
		}
		// PayloadManager.setContext must have run first, since storing reads its preferences
		// through that context.
		PayloadManager.getInstance().putPayload(payload);
	}
}
