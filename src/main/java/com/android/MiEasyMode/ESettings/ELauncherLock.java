/*
 * Helps the user make this app the default home app. When the use button is tapped, the current
 * HOME resolution is checked. If it names a concrete package other than "android", that package's
 * app details page opens, and 200 ms later message 101 adds a floating tip window on top of it.
 * Otherwise the home intent is started and this activity finishes. The tip is removed by its close
 * button, by back, or when this activity resumes, and the button is disabled once AppUtils reports
 * easy mode as the default.
 */
package com.android.MiEasyMode.ESettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.MiEasyMode.Common.Utils.AppUtils;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

public class ELauncherLock extends Activity {

	private static final String TAG = "Help";
	private Button btnUse;
	/**
	 * Non-null exactly while the floating tip is attached. removeFloatView resets it to null, and
	 * callers check it before removing so removeView is not called on a detached view.
	 */
	private View clearDefaultSettingsTips;
	private static final String APP_PACKAGE_NAME = "com.android.MiEasyMode";
	private Intent mHomeIntent;
	private ImageView btnColseFloatView;
	
	/**
	 * Built on the thread that creates the activity, so createFloatView runs on that thread when
	 * message 101 arrives.
	 */
	public Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				// Show the tip over the app details screen
				createFloatView();
				break;
			default:
				break;
		 }
		
		}
	};


	private void createFloatView(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		clearDefaultSettingsTips = inflater.inflate(R.layout.settings_launcher_lock_float_view, null);
		btnColseFloatView = (ImageView) clearDefaultSettingsTips.findViewById(R.id.float_view_close_btn);
		btnColseFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	removeFloatView();
            }
        });
		
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        //设置好悬浮窗的参数   
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT lets the tip sit above another app's screen and needs the overlay
        // permission. NOT_TOUCH_MODAL together with NOT_FOCUSABLE lets touches outside the tip and
        // key events reach the window below. The tip is placed at the top, 120 pixels down.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.TOP;
        params.y = 120;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;  
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.addView(clearDefaultSettingsTips, params);
	}
	
	private boolean defaultLauncherSettingsExist(){
		boolean hasFound = false;
		Intent startIntent = new Intent(Intent.ACTION_MAIN);
		startIntent.addCategory(Intent.CATEGORY_HOME);
        // With no default chosen among several home apps, resolveActivity returns the system
        // resolver, whose package is "android". That case falls through without opening settings.
        ResolveInfo defaultLauncher = getPackageManager().resolveActivity(startIntent, 0);
		if(defaultLauncher.activityInfo == null){
			AppLog.d(TAG, "resolveActivity--->activityInfo null");
		}else if(defaultLauncher.activityInfo.packageName.equals("android")){
			AppLog.d(TAG, "resolveActivity--->\ufffd\ufffd\u012c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}else{
			AppLog.d(TAG,"\u012c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd" + defaultLauncher.activityInfo.packageName+"."+defaultLauncher.activityInfo.name);
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package",defaultLauncher.activityInfo.packageName, null);
            intent.setData(uri);
            startActivity(intent);
            Message msg = new Message();
            msg.what = 101;
            // Delayed 200 ms after startActivity; handleMessage then calls createFloatView.
            mHandler.sendMessageDelayed(msg, 200);
            hasFound = true;
		}
		// True means a details page was opened, so the click handler neither starts home nor
		// finishes.
		return hasFound;
	}

	private void removeFloatView(){
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(clearDefaultSettingsTips);
		clearDefaultSettingsTips = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_launcher_lock);
		btnUse = (Button) findViewById(R.id.btn_use);
		mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK together with RESET_TASK_IF_NEEDED starts the resolved home app in its own
		// task.
		mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		if (AppUtils.existDefaultLauncherIsEasyMode(this)) {
			btnUse.setEnabled(false);
		}
		
		btnUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!defaultLauncherSettingsExist()) {  // true 已经有了
					startActivity(mHomeIntent);
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if(null != clearDefaultSettingsTips){
			removeFloatView();
		}
		super.onBackPressed();
	}     
	
	@Override
    protected void onResume() {
		if (AppUtils.existDefaultLauncherIsEasyMode(this)) {
			btnUse.setEnabled(false);
		}
		// Coming back here closes any tip left over from the details page.
		if(null != clearDefaultSettingsTips){
			removeFloatView();
		}
        super.onResume();
    }

}
