package com.android.MiEasyMode.EHealthyCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The health centre's use counts, which PayloadManager uploads as one JSON.
 */
public class EHealthyCenterManager {
    public static JSONObject mJson = new JSONObject();

    /**
     * Sets each count in mJson back to zero once it has been sent.
     */
    public static void revertTimes() {
        JSONArray names = mJson.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            try {
                mJson.put(names.getString(i), 0);
            } catch (JSONException e) {
            }
        }
    }
}
