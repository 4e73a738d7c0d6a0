/*
 * Wraps the system WifiManager to turn client Wi-Fi on and off, connect to or drop saved networks,
 * and control the portable hotspot. The hotspot calls reach WifiManager methods by reflection, and
 * any failure there is logged and reported as false. openWifi first asks the hotspot to stop,
 * since the two modes are switched as alternatives. MyIP and isOpenWifiAp are static, so every
 * instance shares them.
 */
package com.android.MiEasyMode.EquickAdmin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.MiEasyMode.Common.app.AppLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A class to handle all the wireless connections
 */
public class WifiAdmin {
	
	// 定义WifiManager对象
	private WifiManager mWifiManager;
	// 定义WifiInfo对象
	private WifiInfo mWifiInfo;
	// 扫描出的网络连接列表
	private List<ScanResult> mWifiList;
	// 网络连接列表
	private List<WifiConfiguration> mWifiConfiguration;
	// 定义一个WifiLock
	WifiManager.WifiLock mWifiLock;
	
	/**
	 * Cleared whenever client Wi-Fi is switched on or off.
	 */
	private static String MyIP = null;
	
	Context mContext;
	
	private static final String TAG = WifiAdmin.class.getSimpleName();
	
	/**
	 * Set to false here only after closeWifiAp sees the hotspot actually report off.
	 */
	public static boolean isOpenWifiAp=false;
	// 构造器
	
	public WifiAdmin(Context context) {
		mContext = context;
		// 取得WifiManager对象
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// 取得WifiInfo对象
		mWifiInfo = mWifiManager.getConnectionInfo();
	}
	
	// 断开WIFI网络
	public void closeWifi() {
		MyIP = null;// 先干掉自己的ip地址
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}
	
	// 关闭热点网络
	public boolean closeWifiAp() {
		try {
			setWifiApEnabled(false);
			// 判断是否打开wifi热点
			int i = 0;
			// Polls once a second on the calling thread. The counter reaches 10 after ten sleeps,
			// so the method returns false after about ten seconds if the hotspot still reports on.
			while (isWifiApEnabled()) {
				if (i >= 10)
					return false;
				i++;
				Thread.sleep(1000);
			}
			// 标记wifi热点已关闭
			isOpenWifiAp=false;
			return true;
		} catch (Exception e) {
			AppLog.d(TAG, e.toString());
		}
		return false;
	}

	// 连接指定配置好的网络
	public void connectConfiguration(int index) {
		// The list is fetched again on every call, so the index refers to positions in the current
		// list, and an index at or past its size returns without acting.
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
		// 索引超出配置好的网络列表返回
		if (index >= mWifiConfiguration.size()) {
			return;
		}
		// 连接配置好的指定ID的网络
		mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId,
				true);
	}

	public boolean connectConfiguration(String SSID) {
		int index;
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
		// Compared exactly with the stored SSID string. When nothing matches, the loop ends with
		// index equal to the size, which the check below treats as not found.
		for (index = 0; index < mWifiConfiguration.size(); index++) {
			if (SSID.equals(mWifiConfiguration.get(index).SSID)) {
				break;
			}
		}
		if (index != mWifiConfiguration.size()) {
			return mWifiManager.enableNetwork(
					mWifiConfiguration.get(index).networkId, true);
		}
		return false;
	}

	public void disconnectWifi(int netId) {
		// Disabling the network first keeps it from being chosen again automatically after the
		// disconnect.
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}
	
	public boolean isWifiApEnabled(){
		
		boolean enabled = false;
		try {
			// Looked up by reflection. Any failure, such as a missing method or a denied call, is
			// caught, and the method reports false.
			Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
			enabled = (Boolean) method.invoke(mWifiManager);
			AppLog.d(TAG,"isWifiApEnabled="+enabled);
		} catch (Exception e) {
			AppLog.d(TAG,e.toString());
		}
		
		return enabled;
	}

    // 检查当前WIFI状态
	public boolean isWifiEnabled(){
		return mWifiManager.isWifiEnabled();
	}
	
	// 打开WIFI
	public boolean openWifi() {
		MyIP = null;// 先干掉自己的ip地址
		boolean bRet = true;
		// Returns true without acting when Wi-Fi is already on. Otherwise the hotspot is told to
		// shut down first; the screens call this on the UI thread, so it does not wait for that.
		if (!mWifiManager.isWifiEnabled()) {
			setWifiApEnabled(false);
			bRet = mWifiManager.setWifiEnabled(true);
		}

		return bRet;
	}
	
	/** 
     * 打开或关闭AP模式 
     *  
     * @param enabled 
     * @return 调用是否成功
     */  
	public boolean setWifiApEnabled(boolean enabled) {
		
		AppLog.d(TAG,"setWifiApEnabled="+enabled);
	    boolean ret = false;  
	    try {  
	        //热点的配置类  
	        WifiConfiguration apConfig = (WifiConfiguration) WifiManager.class.getDeclaredMethod("getWifiApConfiguration", (Class<?>[])null).invoke(mWifiManager);   
	        Method method = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
	        //先关闭热点
	        method.invoke(mWifiManager, null, false);  
	        //再按配置设置热点状态
	        method.invoke(mWifiManager, apConfig, enabled);  
	        // True only means that neither reflective call threw. It does not confirm the
	        // hotspot's new state, which is why closeWifiAp polls.
	        ret = true;  
	          
	    }catch (Exception e) {  
	    	AppLog.d(TAG,e.toString());
	        ret = false;  
	    }  
	    return ret;  
	}
}
