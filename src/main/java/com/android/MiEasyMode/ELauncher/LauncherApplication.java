/*
 * Application object that sets up shared state when the process starts. It loads the package names
 * of hidden apps from the launcher provider into a static set, initializes the messaging helpers
 * and country detection, binds the remote app service, and starts the lock screen only in the main
 * process. The static hidden-app helpers keep that set and the provider rows in step, and they
 * need onCreate to have stored the content resolver first. Remote calls go through appService,
 * which is non-null only between connect and disconnect, so setDefaultLauncher can queue a request
 * that is replayed on connect. Lazily created TTS, DRM and telephony handles and getters over the
 * desktop settings preferences complete the shared state.
 */
package com.android.MiEasyMode.ELauncher;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.drm.DrmManagerClient;
import android.location.Country;
import android.location.CountryDetector;
import android.location.CountryListener;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.MiEasyMode.Common.ApkManager.ApkManagerFactory;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.ELauncher2.HomeActivity2;
import com.android.MiEasyMode.ELauncher3.HomeActivity3;
import com.android.MiEasyMode.ELockScreen.MainActivity;
import com.android.MiEasyMode.ESMS.MmsConfig;
import com.android.MiEasyMode.ESMS.data.Contact;
import com.android.MiEasyMode.ESMS.data.Conversation;
import com.android.MiEasyMode.ESMS.layout.LayoutManager;
import com.android.MiEasyMode.ESMS.transaction.MessagingNotification;
import com.android.MiEasyMode.ESMS.util.DownloadManager;
import com.android.MiEasyMode.ESMS.util.DraftCache;
import com.android.MiEasyMode.ESMS.util.RateController;
import com.android.MiEasyMode.R;
import com.android.MiEasyMode.speechService.TtsManager;
import com.android.MiEasyModeAPI.IAPPService;

import java.util.HashSet;

public class LauncherApplication extends Application {
	private static final String TAG = "LauncherApplication";
	public static final String SETTINGS_FONT = "Settings_Font";
	public static final String SETTINGS_VIBRATE = "Settings_Vibrate";
	public static final String SETTINGS_SHOW_WEATHER = "Settings_Show_Weather";
	public static final String SETTINGS_EMERGENCY_CALL = "Settings_emergency_call";
	public static final String SETTINGS_VOICE_CLOCK = "Settings_Voice_Clock";
	public static final String SETTINGS_VOICE_DIALER= "Settings_Voice_Dialer";
	public static final String SETTINGS_VOICE_INCALL = "Settings_Voice_Incall";
    public static final String BROADCAST_APP_CREATE = "com.android.MiEsayMode.Create";
    public static final String BROADCAST_APP_DESTROY = "com.android.MiEsayMode.Destory";
    public static final String DESKTOP_SETTINGS_PEFERENCE = "PREFERENCE_DESKTOP_SETTINGS";
    public static final String DESKTOP_SETTINGS_SUBSETTINGS = "subsettings";
    public static final String STATECACHE = "normal_state";
    public static final String IS_EASYMODE = "Is_easy_mode";
    
    public static final String ACCEPT_PERMISSIONS = "accept_permissions";
    public static final String ALWAYS_HIDE_PERMISSIONS = "always_hide_permissions";
    
    public static final int GETAPP = 1024;
    public static final int GETCONTACT = 1025;
    public static final int APPRESULTCODE = 1024;
    public static final int CONTACTRESULTCODE = 1025;
    
    private AudioManager aManager;
    
    private DrmManagerClient mDrmManagerClient;
    
	/**
	 * Set in onCreate; the static hidden-app helpers use it, so calling them before the
	 * application is created would dereference null.
	 */
	private static ContentResolver mContentResolver;
	
	public static int unReadSMScount = 0 ;
	
	public static int missedCallCount = 0 ;
	
	

	// text-to-speech engine
	private TtsManager mTtsMger = null;
	/**
	 * Desktop settings store read by the switch and theme getters; it is assigned in onCreate.
	 */
	private SharedPreferences settingsPreferences;
	private SharedPreferences preferencesAudioVolumnCache;

	/**
	 * Assigned in initMms, which runs during onCreate, so getApplication returns null before that
	 * point.
	 */
	private static LauncherApplication mApp = null;

	/**
	 * Package names of hidden apps; onCreate fills it from the provider and the add and delete
	 * helpers keep it in step with the rows.
	 */
	private static HashSet<String> hideAppClassNameSet = new HashSet<String>();
	
	/**
     * Marks an application as hidden and stores it in the launcher provider.
     * @param className
     * @param packageName
     */
    public static void addHideApp(String className,String packageName){
    	// Both the in-memory set and the row lookup are keyed by packageName, which is stored in
    	// the app_name column.
    	hideAppClassNameSet.add(packageName);
    	ContentValues values = new ContentValues();
        values.put("app_package", className);
        values.put("app_name", packageName);
        values.put("app_status", AppItem.APP_STATUS_HIDE);
        // Works as an upsert: update any row whose app_name matches, and insert a new row only
        // when no row was changed.
        int count = mContentResolver.update(
        		AppItem.APPS_CONTENT_URI, 
        		values, 
        		"app_name=?", 
        		new String[]{packageName});
        if(0==count){
        	mContentResolver.insert(AppItem.APPS_CONTENT_URI, values);
        }
    }

    /**
     * Removes an application from the hidden set and from the launcher provider.
     * @param className
     * @param packageName
     */
    public static void deleteHideApp(String className,String packageName){
    	// Drops the name from the set and deletes the matching rows outright, rather than changing
    	// their status.
    	hideAppClassNameSet.remove(packageName);
    	mContentResolver.delete(
    			AppItem.APPS_CONTENT_URI,
    			"app_name=?", 
    			new String[]{packageName});
    }

    /**
     * Whether the application is hidden.
     * @param packageName
     * @return
     */
    public static boolean isHideApp(String packageName){
    	return hideAppClassNameSet.contains(packageName);
    }
    
    public static synchronized LauncherApplication getApplication() {

		return mApp;
	}

    public boolean checkInstalledApk(Context context, String packageName)
	{
		if (!TextUtils.isEmpty(packageName))
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			try
			{
				// Flag 0 asks only for basic package info; a package that is not installed throws
				// NameNotFoundException, which is logged and turns into false.
				pi = pm.getPackageInfo(packageName, 0);
				if (pi != null)
				{
					return true;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}
    
    /**
	 * application public tts manager
	 */
	public TtsManager getTtsManager()
	{
		Log.e(TAG, "getTtsManager() entr ");
		// The package check runs on every call, so the existing manager is not returned while that
		// package is missing.
		if(!checkInstalledApk(this.getApplicationContext(), "com.iflytek.tts"))
		{
			Log.e(TAG, "TTS not installed !");
			return null;
		}
		// Created once and reused until ReleaseTtsManager stops it, shuts it down and clears it.
		if (mTtsMger == null)
		{
			mTtsMger = new TtsManager(this.getApplicationContext());
		}
		return this.mTtsMger;
	}

	public void ReleaseTtsManager()
	{
		if (mTtsMger != null)
		{
			Log.e(TAG, "ReleaseTtsManager() entr ");
			mTtsMger.stop();
			mTtsMger.shutdown();
			mTtsMger = null;
		}
	}
    
	private MainActivity mLockView = null;
    private void initLockScreen() {
        AppLog.e(TAG, "initLockScreen before!,mLockView ====" + mLockView);
        // The lock screen singleton is created and started once per application instance.
        if (mLockView == null) {
            mLockView = MainActivity.getInstance();
            mLockView.onCreate();
            AppLog.e(TAG, "initLockScreen end!,mLockView ====" + mLockView);
        }
    }
    
    
	/* bind iappservice */
	private IAPPService appService = null;
	/**
	 * True once bindService has accepted the bind, even before the connection arrives;
	 * onServiceDisconnected clears it.
	 */
	private boolean isSuccess = false;
	/**
	 * Pending default-launcher request, paired with setDefIndex, that is replayed when the service
	 * connects.
	 */
	private boolean needSetDef = false;
	private boolean isConnect = false;
	private int setDefIndex = 2;
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.i("IAPPService", "IAPPService  --init-appService-");
			appService = IAPPService.Stub.asInterface(service);

			// Replays a request that setDefaultLauncher could not send earlier because the service
			// was not yet connected.
			if (needSetDef) {
				setDefaultLauncher(setDefIndex);
				needSetDef = false;
			}
			isConnect = true;
		}
		public void onServiceDisconnected(ComponentName name) {
			AppLog.i("IAPPService", "IAPPService  --init-appService-null--");
			appService = null;
			isConnect = false;
			isSuccess = false;
		}

	};
	
	

	private CountryDetector mCountryDetector;
	private CountryListener mCountryListener;
	private String mCountryIso;

	private void bindIAPPService(){
		// Binds only when no service is held; the action intent resolves the remote service and
		// BIND_AUTO_CREATE starts it if it is not running.
		if(appService == null){
			Intent	mIntent = new Intent();
			mIntent.setAction("com.android.MiEasyModeAPI.MiEasyModeAPIService");
			isSuccess = getApplicationContext().bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
			AppLog.i("IAPPService", "IAPPService  --1- bind");
			AppLog.i("IAPPService", "IAPPService  --1- isSuccess="+isSuccess);
		}else{
			AppLog.i("IAPPService", "IAPPService  --2- bind");
		}
	}
	
	private void unBindIAPPService(){
		if(appService != null){
			unbindService(mConnection);
			appService = null;
			AppLog.i("IAPPService", "IAPPService  --1- unBind");
			
		}else{
			AppLog.i("IAPPService", "IAPPService  --2- unBind");
		}
	}

	public void initMms() {
		// Must run before anything that calls getApplication, including the process-name check at
		// the end of onCreate.
		mApp = this;

		PreferenceManager.setDefaultValues(this,
				R.xml.esms_preferences, false);
		mCountryDetector = (CountryDetector) getSystemService(Context.COUNTRY_DETECTOR);
		// Keeps mCountryIso current as the detector reports changes on the main looper; the next
		// lines seed it with the current detection.
		mCountryListener = new CountryListener() {
			public synchronized void onCountryDetected(Country country) {
				mCountryIso = country.getCountryIso();
			}
		};
		mCountryDetector.addCountryListener(mCountryListener, getMainLooper());
		mCountryIso = mCountryDetector.detectCountry().getCountryIso();

		// The messaging helpers are set up here; onConfigurationChanged later relies on
		// LayoutManager having been initialized.
		MmsConfig.init(this);
		Contact.init(this);
		DraftCache.init(this);
		Conversation.init(this);
		DownloadManager.init(this);
		RateController.init(this);
		LayoutManager.init(this);
		MessagingNotification.init(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutManager.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.i(TAG, "onCreate()-------LauncherApplication------");
		// load the hidden applications
		mContentResolver = getContentResolver();
		Cursor c = mContentResolver.query(AppItem.APPS_CONTENT_URI,
				new String[] { "app_name" },
				"app_status=?",
				new String[] { String.valueOf(AppItem.APP_STATUS_HIDE) }, null);
		// Each row's app_name column, holding the package name of a hidden app, is copied into the
		// static set.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				hideAppClassNameSet.add(c.getString(0));
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}

		settingsPreferences = this.getSharedPreferences(
				DESKTOP_SETTINGS_PEFERENCE, Context.MODE_PRIVATE);
		
        // Order matters: initMms sets mApp, which the process-name lookup below reads through
        // getApplication.
        initMms();
        ApkManagerFactory.getApkManager().initDependenceOfApks(this);
        bindIAPPService();
        
        String name = getCurProcessName(LauncherApplication.this.getApplication());
        AppLog.e(TAG, "name====" + name);
        // Only the main app process starts the lock screen, so any other process of the app does
        // not create a second one.
        if (name != null && "com.android.MiEasyMode".equals(name)) {
            initLockScreen();
        }
        
        
	}

	 @Override
	    public void onTerminate() {
	        onTerminateMms();
	        MessagingNotification.cancelAllNotify(this);
	        ReleaseTtsManager();
	        super.onTerminate();
	    }
	 
	 public void onTerminateMms() {
	        // Unregisters the listener added in initMms, which must have run first.
	        mCountryDetector.removeCountryListener(mCountryListener);
	 }
	    public String getCurrentCountryIso() {
			return mCountryIso;
		}
    
	/**
	 * 设置默认桌面
	 * 
	 * @param index
	 * @return
	 */
	public boolean setDefaultLauncher(int index) {
		String packageName = "com.android.MiEasyMode";
		String classname = "com.android.MiEasyMode.ELauncher.HomeActivity";
		// Index 1 to 3 selects one of this app's home activities and 4 selects an external
		// launcher; any other value keeps the first home activity.
		if (index == 1) {
			classname = "com.android.MiEasyMode.ELauncher.HomeActivity";
		} else if (index == 2) {
			classname = "com.android.MiEasyMode.ELauncher2.HomeActivity2";
		} else if (index == 3) {
			classname = "com.android.MiEasyMode.ELauncher3.HomeActivity3";
		} else if(index==4){
			packageName = "com.lqsoft.launcher";
			classname = "com.lqsoft.launcher.LiveLauncher";
		}
		AppLog.e("IAPPService", "---setDefaultLauncher--");
		boolean rtn = false;
		try {
			// When connected, the call goes straight to the service and its result is returned; in
			// every other branch the method returns false.
			if (getAPPService() != null) {
				AppLog.e("IAPPService", "---packagename-=" + packageName
						+ "--classname=-" + classname);
				rtn = appService.setDefaultLauncher(packageName, classname);
				if (rtn) {
					AppLog.e("IAPPService", "---setDefaultLauncher-success-");
				} else {
					AppLog.e("IAPPService", "---setDefaultLauncher-fail-");
				}
			} else if (isSuccess && appService == null) {
				// bound but not yet connected: apply once connected
				setDefIndex = index;
				needSetDef = true;
			} else {
				// Neither bound nor connected, so the request is queued and a new bind is started;
				// onServiceConnected then applies it, for example setDefaultLauncher(3) later sets
				// HomeActivity3.
				if(!isConnect && !isSuccess){
					setDefIndex = index;
					needSetDef = true;
					bindIAPPService();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return rtn;
	}
    
    private IAPPService getAPPService(){
    	if(appService != null){
			AppLog.i("IAPPService", "getAPPService--1----");
			return appService;
		}else{
			AppLog.i("IAPPService", "getAPPService----null--");
			return null;
		}
    }
	
	/**
	 * 启用statusbar
	 */
	public void reenableStatusBar() {
		try {
			// Status bar and missed-call calls are silently skipped while the service is not
			// connected; nothing is queued for them.
			if (appService != null) {
				appService.reenableStatusBar();
			}
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * 禁用statusbar
	 */
	public void disableStatusBar() {
		try {
			if (appService != null) {
				appService.disableStatusBar();
			}
		} catch (RemoteException e) {
		}
	}
	
    public void removeMissedCallNotifications(){
    	try {
			if(appService != null){
				appService.removeMissedCallNotifications();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
	
	public void refreshHome(){
		mSettingsPreferences = getSharedPreferences(DESKTOP_SETTINGS_PEFERENCE,
				Context.MODE_PRIVATE);
		// The stored default launcher picks which registered activity is rebuilt; because the
		// setters below keep only one non-null, a mismatch throws on a null reference and is
		// caught and logged.
		String defaultLauncher = mSettingsPreferences.getString("default_launcher", "");
		try{
			if(defaultLauncher.equals("Launcher1")){
				mHomeActivity.onCreate(null);
			}else if(defaultLauncher.equals("Launcher2")){
				mHomeActivity2.onCreate(null);
			}else if(defaultLauncher.equals("Launcher3")){
				mHomeActivity3.onCreate(null);
			}
		}catch(Exception e){
			AppLog.i(TAG, "LauncherApplication--refreshHome()-e"+e);
		}
	}

	private HomeActivity mHomeActivity ;
	private HomeActivity2 mHomeActivity2 ;
	private HomeActivity3 mHomeActivity3 ;
	/**
	 * Each setter registers one home activity and clears the other two, so refreshHome sees at
	 * most one of them.
	 */
	public void setHomeActivity(HomeActivity activity){
		AppLog.e("default", "sethomeactivity1");
		mHomeActivity=activity;
		mHomeActivity2=null;
		mHomeActivity3=null;
	}
	public void setHomeActivity2(HomeActivity2 activity){
		AppLog.e("default", "sethomeactivity2");
		mHomeActivity2=activity;
		mHomeActivity=null;
		mHomeActivity3=null;
	}
	public void setHomeActivity3(HomeActivity3 activity){
		AppLog.e("default", "sethomeactivity3");
		mHomeActivity3=activity;
		mHomeActivity=null;
		mHomeActivity2=null;
	}
	
	private SharedPreferences mSettingsPreferences;
	/*
	 * name of the process running this code
	 */
	String getCurProcessName(Context context){
		int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches this process id against the running processes; returns null if none matches.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
	        if (appProcess.pid == pid) {
	        	return appProcess.processName;
	        }
	    }
        return null;
	}
	

	


	public SearchRecentSuggestions getRecentSuggestions() {

		return mRecentSuggestions;
	}

	private SearchRecentSuggestions mRecentSuggestions;

	private TelephonyManager mTelephonyManager;

	
	public DrmManagerClient getDrmManagerClient(){
		if(mDrmManagerClient==null){
			mDrmManagerClient=new  DrmManagerClient(this.getApplicationContext());
		}
		return mDrmManagerClient;
	}

	/**
	 * @return the mTelephonyManager
	 */
	public TelephonyManager getTelephonyManager() {
		if (mTelephonyManager == null) {
			mTelephonyManager = (TelephonyManager) this.getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTelephonyManager;
	}

	public boolean getVibrationSwitch() {

		// Each switch getter reads its key and defaults to true when the key has never been
		// written.
		boolean vibrate = settingsPreferences.getBoolean(SETTINGS_VIBRATE, true);

		AppLog.i(TAG, "getVibrationSwitch isOpen=" + vibrate);
		return vibrate;
	}

	public boolean getEmergencySwitch(){
		boolean emergency = settingsPreferences.getBoolean(SETTINGS_EMERGENCY_CALL, true);
		AppLog.i(TAG, "getVibrationSwitch isOpen=" + emergency);
		return emergency;
	}
	public void setEmergencySwitch(boolean emergency){
		settingsPreferences.edit().putBoolean(SETTINGS_EMERGENCY_CALL, emergency)
				.commit();
		AppLog.i(TAG, "getVibrationSwitch isOpen=" + emergency);
	}
	
	public boolean getIncallVoiceSwitch() {

		boolean isOpen = settingsPreferences.getBoolean(SETTINGS_VOICE_INCALL,true);

		AppLog.i(TAG, "getIncallVoiceSwitch isOpen=" + isOpen);
		return isOpen;
	}

	public boolean getClockVoiceSwitch() {

		boolean isOpen = settingsPreferences.getBoolean(SETTINGS_VOICE_CLOCK,
				true);

		AppLog.i(TAG, "getVoiceAssistantSwitch isOpen=" + isOpen);
		return isOpen;
	}

	public boolean getDialerVoiceSwitch() {

		boolean isOpen = settingsPreferences.getBoolean(SETTINGS_VOICE_DIALER,true);

		AppLog.i(TAG, "getMMSVoiceSwitch isOpen=" + isOpen);
		return isOpen;
	}

	public int getMyTheme() {
		final String normal_state = "NORMAL";
		final String big_state = "BIG";
		final String small_state = "SMALL";

		final String fontSize[] = new String[] { big_state, normal_state,
				small_state };
		// "BIG" maps to the large theme, "NORMAL" or an unset value maps to the normal theme, and
		// any other stored string maps to the small theme.
		String currentFont = settingsPreferences.getString(SETTINGS_FONT,
				normal_state);

		int themeSize = 0;

		if (currentFont.equals(fontSize[0]))
			themeSize = R.style.em_theme_large;
		else if (currentFont.equals(fontSize[1]))
			themeSize = R.style.em_theme_normal;
		else
			themeSize = R.style.em_theme_small;
		AppLog.i("aaaaaa", String.valueOf(themeSize));
		AppLog.i("aaaaaa", currentFont);
		return themeSize;
	}

	

}
