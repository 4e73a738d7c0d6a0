/*
 * Wraps one JSON object that subclasses fill in to form an upload record. The constructor seeds
 * the app id, setDeviceInfo and setVersionInfo add shared fields, putEventArray attaches events,
 * and getAsJSON serialises the result. Every field is written through setString, which walks or
 * creates nested objects along a key path, so calls that share leading keys build one shared
 * subtree.
 */
package com.talletia.statistics.sdk.offline;

import android.os.Build;

import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Payload {
	protected JSONObject root;

	public Payload() {
		root = new JSONObject();
		try {
			setString(GlobalInfo.apiKey, "appid");
		} catch (JSONException e) {
			Log.e("Exception setting date.", e);
		}

	}

	public String getAsJSON() {
		return root.toString();
	}

	public void setVersionInfo() throws JSONException {
		setString("statistics V1.0.0", "sdk_version");
	}

	public void setDeviceInfo() throws JSONException {
		setString("Android", "device", "os_name");
		setString(Build.VERSION.RELEASE, "device", "os_version");
		setString(Build.VERSION.INCREMENTAL, "device", "os_build");
		setString(Build.MANUFACTURER, "device", "manufacturer");
		setString(Build.MODEL, "device", "model");
		setString(Build.PRODUCT, "device", "product");
		setString(Build.BRAND, "device", "brand");
		setString(Build.DEVICE, "device", "device");
		setString(GlobalInfo.currentCarrier, "device", "current_carrier");
		String networkType = Constants.networkTypeAsString(GlobalInfo.networkType);
		setString(networkType, "device", "network_type");
		setString(GlobalInfo.imei, "device", "did");
	}

	public void putEventArray(JSONArray eventArray) {
		try {
			root.put("Events", eventArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All keys but the last name nested objects: each is reused if present and created if absent,
	 * so setString(v, "device", "model") and setString(w, "device", "brand") share one "device"
	 * object. The last key receives the value and replaces any earlier one. With no keys, nothing
	 * is written.
	 */
	public void setString(String value, String... keys) throws JSONException {
		JSONObject object = root;
		final int len = keys.length;
		for (int i = 0; i < len; i++) {
			final String key = keys[i];
			if (i == len - 1) {
				object.put(key, value);
			} else {
				// If the existing value at this key is not an object, getJSONObject throws
				// JSONException.
				if (object.has(key)) {
					object = object.getJSONObject(key);
				} else {
					final JSONObject newObject = new JSONObject();
					object.put(key, newObject);
					object = newObject;
				}
			}
		}
	}
}
