/*
 * Public entry point of the statistics SDK. init(Context) keeps the application context and fills
 * GlobalInfo once from manifest meta-data, telephony and package data. Every other call passes
 * that context on to ActionManager, PayloadManager or ExceptionModule. Most calls hold the shared
 * sync lock, so recording, clearing and sending do not interleave. init must come first, because
 * appContext is null until then, and setCloudUrl must come after it, because init resets the URL
 * to the default.
 */
package com.talletia.statistics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.talletia.statistics.sdk.comm.ConstantDefine;
import com.talletia.statistics.sdk.module.metric.MetricModule;
import com.talletia.statistics.sdk.offline.ActionManager;
import com.talletia.statistics.sdk.offline.PayloadManager;
import com.talletia.statistics.sdk.util.Util;

import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * ZTE Statistics Service class this class is responsible for the initialization
 * of Statistics and sending the report.
 * 
 */
public class ZTEStatistics {

	private static Context appContext = null;

	/**
	 * An empty array used only as a monitor; because it is public, code outside this class can
	 * synchronize on it too.
	 */
	public static final Byte[] sync = new Byte[0];

	private ZTEStatistics() {
	}

	/**
	 * Must be call at application start point first.
	 * <p>
	 * <code>NOTE</code>: add <code>APPUID</code> and <code>PHONE_STATE</code>
	 * in your AndroidManifest.xml:
	 * </p>
	 * 
	 * <pre class="prettyprint">
	 * 
	 * &lt;uses-permission android:name=&quot;android.permission.READ_PHONE_STATE&quot; /&gt;
	 * 
	 * &lt;application&gt;
	 * 
	 * &lt;meta-data
	 *    android:name=&quot;appuid&quot;
	 *    android:value=&quot;xxxxxxxx&quot; /&gt;
	 *    
	 * &lt;/application&gt;
	 * </pre>
	 * 
	 * @param context
	 * 
	 */
	public static void init(Context context) {
		synchronized (sync) {
			// The application context lives as long as the process, unlike an Activity passed in.
			appContext = context.getApplicationContext();
			init();
			// Runs on every init call, even after initialization is done, so a custom URL set
			// earlier is reset to the default.
			setCloudUrl(null);
		}
	}

	/**
	 * Clear all Statistics.
	 */
	public static void clear() {
		synchronized (sync) {
			// appContext is null until init(Context) has run.
			ActionManager.clearPerfs(appContext);
		}
	}

	/**
	 * Increases the use times.
	 */
	public static void increaseUseTimes() {
		synchronized (sync) {
			ActionManager.increaseAppUse(appContext);
		}
	}

	/**
	 * Records an event with a property and its text.
	 * 
	 * @param event_id
	 *            The identifier of an event such as itemselected_1;
	 * @param property_id
	 *            The identifier of property such as price,brand,etc.
	 * @param property_text
	 *            Your own user defined text.
	 */
	public static void onEvent(String event_id, String property_id, String property_text) {
		synchronized (sync) {
			ActionManager.onEvent(appContext, event_id, property_id, property_text);
		}
	}

	/**
	 * Records an event with a property.
	 * 
	 * @param event_id
	 *            The identifier of an event such as itemselected_1
	 * @param property_id
	 *            The identifier of property such as price,brand,etc.
	 */
	public static void onEvent(String event_id, String property_id) {
		synchronized (sync) {
			ActionManager.onEvent(appContext, event_id, property_id);
		}
	}

	/**
	 * Records an event when you have got a specified event ID, ignoring notes
	 * about the event
	 * 
	 * @param event_id
	 *            The identifier of an event such as itemselected_1
	 */
	public static void onEvent(String event_id) {
		synchronized (sync) {
			ActionManager.onEvent(appContext, event_id);
		}
	}
	
	/**
	 * Sends the collected info.
	 * 
	 * @param csr
	 *            Receives the result of sending this collection info.
	 */
	public static void sendCollectionInfo(CollectionSendResult csr) {
		synchronized (sync) {
			// PayloadManager receives the callback and reports the send result through it.
			PayloadManager.getInstance().ensureRunning(csr);
		}
	}

	private static void init() {
		// The flag is set only at the end, so if an exception escapes partway, a later init call
		// starts over.
		if (GlobalInfo.initialized) {
			Log.v("Already initialized...");
		} else {
			Log.v("Initializing...");

			// Calendar months are zero-based, so the month argument 1 means the second month. The
			// time zone is set before getTimeInMillis computes the instant, so the fields are read
			// as GMT. Dividing by 1000 keeps whole seconds.
			GregorianCalendar gc = new GregorianCalendar(2000, 1, 1, 0, 0, 0);
			gc.setTimeZone(new SimpleTimeZone(0, "GMT"));
			GlobalInfo.criterion = gc.getTimeInMillis() / 1000;

			String uid = null;
			String market = null;

			try {
				ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
						PackageManager.GET_META_DATA);
				if (ai != null && ai.metaData != null && ai.metaData.containsKey("appuid")) {
					uid = ai.metaData.getString("appuid");
				}
				if (ai != null && ai.metaData != null && ai.metaData.containsKey("marketinfo")) {
					market = ai.metaData.getString("marketinfo");
				}
			} catch (Exception e) {
				Log.e("Unexpected error while reading application info.", e);
			}
			// Check UID specified
			String errorString = "No ZTEStatistics api key specified. Please make sure you have specified your api key in your AndroidManifest.xml";
			// A missing or empty appuid is only logged; initialization continues with apiKey null
			// or empty.
			if (uid == null || uid.equals("")) {
				Log.e(errorString);
			}
			// A missing or empty marketinfo defaults to "preload".
			if (market == null || market.equals("")) {
				market = "preload";
			}
			GlobalInfo.apiKey = uid;
			GlobalInfo.market = market;

			// The telephony calls below are outside any try, so an exception from them, such as a
			// SecurityException when READ_PHONE_STATE is not granted, leaves init(Context) with
			// initialized still false.
			TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

			GlobalInfo.carrier = tm.getSimOperatorName(); // eg: "China
															// Mobile"
			GlobalInfo.currentCarrier = tm.getNetworkOperatorName();
			GlobalInfo.networkType = tm.getNetworkType(); // network type
															// TelephonyManager.NETWORK_TYPE_EDGE
															// or
															// TelephonyManager.NETWORK_TYPE_HSPAP

			GlobalInfo.userEmail = Util.getUserEmail(appContext);
			GlobalInfo.userPhone = Util.getUserPhone(appContext);

			// A null device ID falls back to ConstantDefine.defualtIMEI; either value then passes
			// through Util.transferDid before it is kept.
			if (tm.getDeviceId() != null) {
				GlobalInfo.imei = tm.getDeviceId();
			} else {
				Log.e("NO IMEI");
				GlobalInfo.imei = ConstantDefine.defualtIMEI;
			}

			GlobalInfo.imei = Util.transferDid(GlobalInfo.imei);

			// PayloadManager receives the context before its init runs.
			PayloadManager.getInstance().setContext(appContext);
			PayloadManager.getInstance().init();

			MetricModule.setContext(appContext);

			try {
				PackageManager pm = appContext.getPackageManager();
				PackageInfo packageinfo = pm.getPackageInfo(appContext.getPackageName(), 0);
				int currentVersionCode = packageinfo.versionCode;
				// The version code is saved under app_version_code in the private STATISTICS
				// preferences and kept as text in GlobalInfo.version. If the package lookup fails,
				// version stays null.
				SharedPreferences prefs = appContext.getSharedPreferences("STATISTICS",
						android.content.Context.MODE_PRIVATE);
				prefs.edit().putInt("app_version_code", currentVersionCode).commit(); // save
				GlobalInfo.version = Integer.toString(currentVersionCode);

			} catch (PackageManager.NameNotFoundException ex) {
				Log.v(ex.toString());
			}

			GlobalInfo.initialized = true;
			Log.v("Done initializing...");

		}
	}

	/**
	 * Report uncaught exceptions to ZTE Statistics Service.
	 * 
	 * @param enabled
	 *            True if you want to report the uncaught exception to ZTE
	 *            Statistics Service
	 */
	public static void setReportUncaughtExceptions(boolean enabled) {
		// Unlike most entry points, this does not take the sync lock.
		ExceptionModule.getInstance().setReportUncaughtExceptions(enabled);
	}

	/**
	 * Captures an instance of Exception, and send error report to ZTE data
	 * service
	 * 
	 * @param ex
	 *            The instance of the exception to send to ZTE data service.
	 */
	public static void onError(Throwable ex) {
		synchronized (sync) {
			ExceptionModule.getInstance().onError(ex);
		}
	}

	/**
	 * Set cloud url; if null or empty, the default is used. Note that init()
	 * resets it to the default.
	 * 
	 * @param url
	 * 
	 */
	public static void setCloudUrl(String url) {
		// Not synchronized; null and empty both select ConstantDefine.defualtUrl.
		if (url == null || url.equals("")) {
			GlobalInfo.URL_BASE = ConstantDefine.defualtUrl;
		} else {
			GlobalInfo.URL_BASE = url;
		}
	}

}
