/*
 * Gathers device, network and app details and turns them into a JSON string for the feedback
 * request. The constructor reads telephony values and package meta-data into instance fields once.
 * Model, brand and OS version are read live from android.os.Build. Account and uid are static, so
 * values set through setAccount and setUid during the feedback flow are shared by every instance.
 * Each read catches its own failure and leaves the affected fields null.
 */
package com.talletia.feedback.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfoReader {
	private Context myContext = null;
	private String deviceId = null;
	private String SubscriberId = null;
	private String operater = null;
	private String networkType = null;
	private String appUid = null;
	private String appVersionName = null;
	private String ip = null;
	
	/**
	 * Static, so one setAccount call covers every reader created afterwards; while null,
	 * toJSONString leaves the account key out.
	 */
	private static String account = null;
	private static String uid = null;
	
	private static final String JS_DEVICEID = "deviceId";
	private static final String JS_APPUID = "appUid";
	private static final String JS_APPVERNAME = "appVerName";
	private static final String JS_SUBSCRIBERID = "sId";
	private static final String JS_OPERATOR = "operator";
	private static final String JS_NETWORKTYPE = "netType";
	private static final String JS_MODEL = "model";
	private static final String JS_BRAND = "brand";
	private static final String JS_OSVERSION = "osVer";
	private static final String JS_IP = "ip";
	private static final String JS_ACCOUNT = "account";
	private static final String JS_UID = "uid";

	public ClientInfoReader(Context context) {
		myContext = context;

		// All four telephony reads share one try, so a failure partway keeps the values read
		// before it and leaves the rest null; a SecurityException when READ_PHONE_STATE is not
		// granted is one such failure.
		try {
			TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			deviceId = phoneMgr.getDeviceId();
			SubscriberId = phoneMgr.getSubscriberId();
			operater = phoneMgr.getNetworkOperatorName();
			int netType = phoneMgr.getNetworkType();
			networkType = getNetWorkType(netType);
		} catch (Exception e) {
			LogHelper.i("read phone state failed! exception:" + e);
		}

		try {
			PackageManager pm = context.getPackageManager();
			String pkgName = context.getPackageName();
			ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			// With no meta-data block at all, appUid stays null instead of throwing.
			appUid = info.metaData == null ? null : info.metaData.getString("appuid");

			// Shares the try with the meta-data read, so if getApplicationInfo throws, the version
			// name is never read either.
			PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
			appVersionName = packageInfo.versionName;
		} catch (Exception e) {
			LogHelper.i("read appuid failed! exception:" + e);
		}
	}

	public String readSubscriberId() {
		return SubscriberId;
	}

	public String readDeviceId() {
		return deviceId;
	}

	/**
	 * Build fields are read on each call rather than stored by the constructor.
	 */
	public String readDeviceModel() {
		return android.os.Build.MODEL;
	}

	public String readDeviceBrand() {
		return android.os.Build.BRAND;
	}

	public String readAndroidVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String readAppId() {
		return appUid;
	}
	
	public String readAppVersionName(){
		return appVersionName;
	}
	
	public String readIpAddress(){
		// The first address found is cached; if none is found, ip stays null and the next call
		// enumerates again.
		if(this.ip==null){
		try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    // Each non-loopback address overwrites ip, so the last one enumerated across
                    // all interfaces wins, and it may be IPv4 or IPv6.
                    if (!inetAddress.isLoopbackAddress()) {  
                    	this.ip = inetAddress.getHostAddress().toString();
                    }  
                }  
            }  
        } catch (SocketException ex) {  
            ex.printStackTrace();  
        }  
		}
		return this.ip;
	}
	
	public static void setAccount(String account){
		ClientInfoReader.account = account;
	}
	
	public static void setUid(String uid){
		ClientInfoReader.uid = uid;
	}
	
	/**
	 * org.json's put removes the key when the value is null, so fields that were never read are
	 * left out of the output rather than written as JSON null. Returns null if a JSONException is
	 * thrown.
	 */
	public String toJSONString() {
		String str = null;

		JSONObject jObject = new JSONObject();
		try {
			jObject.put(JS_DEVICEID, this.deviceId);
			jObject.put(JS_APPUID, this.appUid);
			jObject.put(JS_APPVERNAME, this.appVersionName);
			jObject.put(JS_SUBSCRIBERID, this.SubscriberId);
			jObject.put(JS_OPERATOR, this.operater);
			jObject.put(JS_NETWORKTYPE, this.networkType);
			jObject.put(JS_MODEL, this.readDeviceModel());
			jObject.put(JS_BRAND, this.readDeviceBrand());
			jObject.put(JS_OSVERSION, this.readAndroidVersion());
			jObject.put(JS_ACCOUNT, ClientInfoReader.account);
			jObject.put(JS_UID, ClientInfoReader.uid);
			
			str = jObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * Maps a TelephonyManager network constant to a label; for example, NETWORK_TYPE_LTE gives
	 * "LTE", and any constant not listed, such as NETWORK_TYPE_UNKNOWN, gives "unknown", so the
	 * initial empty string is never returned.
	 */
	public static String getNetWorkType(int networkType) {
		String typeName = "";
		switch(networkType) {
		    case TelephonyManager.NETWORK_TYPE_GPRS:
		    	typeName = "GPRS";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EDGE:
		    	typeName = "EDGE";
		        break;
		    case TelephonyManager.NETWORK_TYPE_UMTS:
		    	typeName = "UMTS";
		        break;
		    case TelephonyManager.NETWORK_TYPE_CDMA:
		    	typeName = "CDMA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_0:
		    	typeName = "EVDO revision 0";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_A:
		    	typeName = "EVDO revision A";
		        break;
		    case TelephonyManager.NETWORK_TYPE_1xRTT:
		    	typeName = "1xRTT";
		        break;
		    case TelephonyManager.NETWORK_TYPE_HSDPA:
		    	typeName = "HSDPA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_HSUPA:
		    	typeName = "HSUPA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_HSPA:
		    	typeName = "HSPA";
		        break;
		    case TelephonyManager.NETWORK_TYPE_IDEN:
		    	typeName = "iDen";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EVDO_B:
		    	typeName = "EVDO revision B";
		        break;
		    case TelephonyManager.NETWORK_TYPE_LTE:
		    	typeName = "LTE";
		        break;
		    case TelephonyManager.NETWORK_TYPE_EHRPD:
		    	typeName = "eHRPD";
		        break;
		    default:
		    	typeName = "unknown";
		        break;
		} 
		return typeName;
	}
}
