/*
 * Screen for switching Wi-Fi and mobile data and for opening a grid of web shortcuts in the
 * browser. onCreate calls openWifi on WifiAdmin and stores its result. It then builds the grid
 * from three parallel arrays and sends item clicks to an ACTION_VIEW intent. Between onResume and
 * onPause, a broadcast receiver and a PhoneStateListener push Wi-Fi and data-connection states
 * into the two switches. The switches' own change listeners call back into WifiAdmin and
 * PhoneDataAdmin, so system state and switch state drive each other.
 */
package com.android.MiEasyMode.EquickOperator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Switch;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.EquickAdmin.PhoneDataAdmin;
import com.android.MiEasyMode.EquickAdmin.WifiAdmin;
import com.android.MiEasyMode.PublicTool.PublicTitle;
import com.android.MiEasyMode.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EquickInternetActivity extends Activity{

	private static final String TAG = "EquickInternet";
	private PublicTitle mPublicTitle;
	private TelephonyManager mTelephonyMgr;
	private GridView gridView;
	private WifiAdmin mWifiAdmin = null;
	private PhoneDataAdmin mPhoneDataAdmin = null;
	private NetworkConnectChangedReceiver networkConnectChangedReceiver;
	/**
	 * Set from openWifi's result in onCreate and later from the Wi-Fi broadcasts, which also copy
	 * it into wifiSwitch.
	 */
	private boolean isWifiEnable = false;
	/**
	 * Written only by the data-connection listener: true only in the connected state, false for
	 * every other state.
	 */
	private boolean isInternetEnable = false;
	private Switch wifiSwitch;
	private Switch internetSwitch;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		setTheme(((LauncherApplication)getApplication()).getMyTheme());

		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView; once content is set, the platform throws
		// instead.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.equick_quickinternetr_main);

		mPublicTitle = (PublicTitle) this.findViewById(R.id.iv_title);
		mPublicTitle.setText(R.string.equick_list_two_title);
		
		wifiSwitch =(Switch) findViewById(R.id.wifi_switch);
		internetSwitch=(Switch) findViewById(R.id.internet_switch);
		gridView =(GridView) findViewById(R.id.gridView);
		
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// The two admins are made once per activity instance and are later shared by the switch
		// listeners set up in onResume.
		if (this.mWifiAdmin == null){
    		this.mWifiAdmin = new WifiAdmin(EquickInternetActivity.this);
    	}
		
		if (this.mPhoneDataAdmin == null){
			this.mPhoneDataAdmin = new PhoneDataAdmin(EquickInternetActivity.this);
    	}
		
		isWifiEnable = this.mWifiAdmin.openWifi();
		
		// The three arrays are read by index, so entry i of each forms one cell. For example,
		// index 1 pairs the second icon, the second label and the second URL. The first cell opens
		// a blank page.
		SimpleAdapter gridViewAdapter =createSimpleAdapter(new Integer[] { R.drawable.equick_ic_launcher_contacts, R.drawable.equick_ic_launcher_contacts,
				R.drawable.equick_ic_launcher_contacts, R.drawable.equick_ic_launcher_contacts,
				R.drawable.equick_ic_launcher_contacts, R.drawable.equick_ic_launcher_contacts,
				R.drawable.equick_ic_launcher_contacts, R.drawable.equick_ic_launcher_contacts,
				R.drawable.equick_ic_launcher_contacts },
				new Integer[]{R.string.equick_internet,     R.string.equick_baidu ,
				R.string.equick_xinlang,    R.string.equick_xinhua,
				R.string.equick_fenghuang,  R.string.equick_jiankang, 
				R.string.equick_gupiao,     R.string.equick_caipu,
				R.string.equick_licai },
				new String[]{ "about:blank","http://www.baidu.com/",
				"http://www.sina.com.cn/","http://www.xinhuanet.com/",
				"http://www.ifeng.com/","http://care.39.net/",
				"http://quote.eastmoney.com/quote1_1.html","http://123.baidu.com/caipu.htm",
				"http://www.eastmoney.com/" });
		
		gridView.setAdapter(gridViewAdapter);
		gridView.setOnItemClickListener(new QuickOperaterOnClicListener());
		
	}

	/**
	 * The loop length comes from imageId alone, so id and URLId must be at least as long or an
	 * ArrayIndexOutOfBoundsException is thrown. Only ItemImage and ItemText are bound to views.
	 * ItemURL stays in each row map for the click handler to read back.
	 */
	private SimpleAdapter createSimpleAdapter(Integer[] imageId, Integer[] id,String[] URLId){

		ArrayList<HashMap<String, Object>> list =new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<imageId.length;i++)
		{
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("ItemImage", imageId[i]);
			// Labels are resolved to strings here, once, while the adapter is built.
			map.put("ItemText", getApplicationContext().getResources().getString(id[i]));
			map.put("ItemURL", URLId[i]);
			list.add(map);
		}
		return new SimpleAdapter(this,list,R.layout.equick_internet_item,
				new String[]{"ItemImage","ItemText"},
				new int[]{R.id.ItemImage,R.id.ItemText});
	}
	
	/**
	 * If no installed app handles the view intent, the ActivityNotFoundException is caught and
	 * only printed, so the click does nothing visible.
	 */
	private void openBrowser(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);   
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		 
	}
	
	public class QuickOperaterOnClicListener implements android.widget.AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// getItemAtPosition returns the row map that createSimpleAdapter put in the list,
			// which is why the unchecked cast holds.
			HashMap<String, Object> map=(HashMap<String, Object>) parent.getItemAtPosition(position);
	    	String url=(String) map.get("ItemURL");
	    	openBrowser(url);
		}
		
	}
	
	/**
	 * Registered for data-connection events in onResume and removed with LISTEN_NONE in onPause.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onDataConnectionStateChanged(int state) {
			AppLog.d(TAG, "+++onDataConnectionStateChanged  state=" + state);
			// setChecked also fires the listener set in onResume, so each state update here calls
			// open or close on mPhoneDataAdmin again. Connecting and unknown states change only the
			// flag and leave the switch as it is.
			switch (state) {

				case TelephonyManager.DATA_DISCONNECTED:// 0
					internetSwitch.setClickable(true);
					isInternetEnable = false;
					internetSwitch.setChecked(false);					
					break;
				case TelephonyManager.DATA_CONNECTING:// 1
					// Clicks are blocked while a connection is being set up, so the switch cannot
					// be flipped mid-transition.
					internetSwitch.setClickable(false);
					isInternetEnable = false;
					break;
				case TelephonyManager.DATA_CONNECTED:// 2
					internetSwitch.setClickable(true);
					isInternetEnable = true;
					internetSwitch.setChecked(true);	
					break;	
				// Clickability is left unchanged here, so a switch locked by the connecting state
				// stays locked until a disconnected or connected state arrives.
				default:
					isInternetEnable = false;
					break;
			}
		}
	};
	
	/**
	 * @note  WIFI接收器
	 */
	class NetworkConnectChangedReceiver extends BroadcastReceiver{
		
		/**
		 * Only WIFI_STATE_CHANGED_ACTION is handled; the other two actions in the filter reach
		 * this method but fall through without effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {// 此处的广播处理WIFI有打开和关闭
				// A missing extra defaults to 0, which is the platform's WIFI_STATE_DISABLING
				// value, so it locks the switch like a real disabling event.
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
				case WifiManager.WIFI_STATE_ENABLING:
					AppLog.d(TAG, "WIFI_STATE_ENABLING");
					// Transitional states only lock the switch. Final states unlock it and set its
					// check state.
					wifiSwitch.setClickable(false);
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					AppLog.d(TAG, "WIFI_STATE_ENABLED");
					wifiSwitch.setClickable(true);
					isWifiEnable =true;
					// setChecked fires the listener added in onResume, which calls openWifi or
					// closeWifi again for the state just reported.
					wifiSwitch.setChecked(isWifiEnable);
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					AppLog.d(TAG, "WIFI_STATE_DISABLING");
					wifiSwitch.setClickable(false);
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					AppLog.d(TAG, "WIFI_STATE_DISABLED");
					wifiSwitch.setClickable(true);
					isWifiEnable =false;
					wifiSwitch.setChecked(isWifiEnable);
					break;
				}
			}
			
		}
		
	}
	
	/**
	 * The receiver object is created once and reused across pause and resume; each call registers
	 * it with a fresh filter of three actions.
	 */
	private void startRegisterWifi() {
		IntentFilter intentFilter = new IntentFilter();
		if (networkConnectChangedReceiver == null) {
			networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
		}
		
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// wifi状体监听
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		registerReceiver(networkConnectChangedReceiver, intentFilter);
		
	}

	/**
	 * Must be paired with startRegisterWifi, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered. The onResume/onPause pairing
	 * keeps that order.
	 */
	private void stopRegisterWifi() {
		unregisterReceiver(networkConnectChangedReceiver);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		stopRegisterWifi();
		// Stops data-state callbacks, so the listener does not touch internetSwitch while the
		// activity is paused.
		mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		startRegisterWifi();
		
		// The change listeners are replaced on every resume. They fire both for user taps and for
		// setChecked calls made by the receiver and the phone-state listener.
		wifiSwitch.setOnCheckedChangeListener( new  CompoundButton.OnCheckedChangeListener () {   
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				if(isChecked){
					mWifiAdmin.openWifi();
				}else{
					mWifiAdmin.closeWifi();
				}
			}    
        }); 
		
		internetSwitch.setOnCheckedChangeListener( new  CompoundButton.OnCheckedChangeListener () {   
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				if(isChecked){
					mPhoneDataAdmin.openPhoneDataAdmin();
				}else{
					mPhoneDataAdmin.closePhoneDataAdmin();
				}
			}    
        }); 
		
		 mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
}
