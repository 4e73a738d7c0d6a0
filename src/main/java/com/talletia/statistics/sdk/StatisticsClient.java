/*
 * Sends one JSON body per call to GlobalInfo.URL_BASE and reduces the answer to a status or -1.
 */
package com.talletia.statistics.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the collection server at GlobalInfo.URL_BASE (see
 * ZTEStatistics.setCloudUrl).
 */
public class StatisticsClient {
	private static final int TIMEOUT = 15000;

	/**
	 * @return the HTTP status when the server accepted the JSON (2xx), else -1.
	 */
	public int postJSON(String json) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(GlobalInfo.URL_BASE).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// setDoOutput makes the request a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			// 204 / 100 is 2, so 204 is returned; 301 or 500 gives -1.
			return code / 100 == 2 ? code : -1;
		} catch (IOException e) {
			// A malformed URL is also an IOException, so every failure here yields -1.
			Log.e("Sending to " + GlobalInfo.URL_BASE + " failed.", e);
			return -1;
		}
	}
}
