/*
 * Lets the user pick one of three home-screen styles and switches the app's launcher to match.
 * Each of the three image buttons is tied to one style and passes its index (0, 1 or 2) to
 * performSwitch. The current style is read from the "default_launcher" key in the private
 * "PREFERENCE_DESKTOP_SETTINGS" preferences, and the button images are redrawn from that value on
 * every resume. A switch enables the chosen home activity component and starts it, then disables
 * the one named in the preference, and the activity closes after any click on a different style.
 */
package com.android.MiEasyMode.ESwitcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher2.HomeActivity2;
import com.android.MiEasyMode.ELauncher3.HomeActivity3;
import com.android.MiEasyMode.R;

/**
 * Simple switching procedure to allow users to change their desktop
 * style with one click
 */
public class ESwitcherActivity extends Activity {
	
	/**
	 * One button per style, in order 0, 1, 2. The "selected" drawable marks the style stored in
	 * preferences, and the others show the "none" drawable.
	 */
	public ImageView mStyle1Btn;  // Launcher1
	public ImageView mStyle2Btn;  // Launcher2
	public ImageView mStyle3Btn;  // Launcher3
	
	/**
	 * Only read here, under the "default_launcher" key, whose expected values are "Launcher1",
	 * "Launcher2" and "Launcher3".
	 */
	private SharedPreferences mSettingsPreferences;
	private PackageManager    mPM;
	
	public  String TAG = "ESwitcherActivity";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Get the shared preferences
        mSettingsPreferences = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE);
        mPM                  = getPackageManager();
        
		// Set content view
		setContentView(R.layout.style_layout);
		
		// Get objects
		mStyle1Btn    = (ImageView)findViewById(R.id.eswitcher_style1_btn);
		mStyle2Btn    = (ImageView)findViewById(R.id.eswitcher_style2_btn);
	    mStyle3Btn    = (ImageView)findViewById(R.id.eswitcher_style3_btn);
	    
		// Set OnClickListener for mStyle1Btn
		mStyle1Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clicking the style that is already stored does nothing. Otherwise the images
				// change right away, before performSwitch works out which component to disable.
				if (!mSettingsPreferences.getString("default_launcher", "").equals("Launcher1")) {
				   mStyle1Btn.setImageResource(R.drawable.eswitcher_btn_selected);
				   mStyle2Btn.setImageResource(R.drawable.eswitcher_btn_none);
				   mStyle3Btn.setImageResource(R.drawable.eswitcher_btn_none);
				   
				   performSwitch(0);
				}
			}
		});
		
		// Set OnClickListener for mStyle2Btn
		mStyle2Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The same pattern as the first button; this one maps to "Launcher2" and index 1.
				if (!mSettingsPreferences.getString("default_launcher", "").equals("Launcher2")) {
					mStyle2Btn.setImageResource(R.drawable.eswitcher_btn_selected);	
					mStyle1Btn.setImageResource(R.drawable.eswitcher_btn_none);
					mStyle3Btn.setImageResource(R.drawable.eswitcher_btn_none);      
					
					performSwitch(1);
				}
			}
		});
		
		// Set OnClickListener for mStyle3Btn
		mStyle3Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The same pattern again; this one maps to "Launcher3" and index 2.
				if (!mSettingsPreferences.getString("default_launcher", "").equals("Launcher3")) {
					mStyle3Btn.setImageResource(R.drawable.eswitcher_btn_selected);
					mStyle1Btn.setImageResource(R.drawable.eswitcher_btn_none);
					mStyle2Btn.setImageResource(R.drawable.eswitcher_btn_none);
					
					performSwitch(2);
				}
			}
		});
	}
	
	@Override
    protected void onResume() {
    	// The preference is read again on each resume, so the images follow changes made while the
    	// screen was hidden. An empty or unknown value leaves every button image as the layout set
    	// it.
    	super.onResume(); 
        String default_launcher = mSettingsPreferences.getString("default_launcher", "");
    	if (default_launcher.equals("Launcher1")) {   	  
    		mStyle1Btn.setImageResource(R.drawable.eswitcher_btn_selected);
    		mStyle2Btn.setImageResource(R.drawable.eswitcher_btn_none);	
    		mStyle3Btn.setImageResource(R.drawable.eswitcher_btn_none);          
    	}
    	else if (default_launcher.equals("Launcher2")) { 
    		mStyle2Btn.setImageResource(R.drawable.eswitcher_btn_selected);
    		mStyle1Btn.setImageResource(R.drawable.eswitcher_btn_none);
    		mStyle3Btn.setImageResource(R.drawable.eswitcher_btn_none);  	  
    	}
    	else if (default_launcher.equals("Launcher3")) { 
    		mStyle3Btn.setImageResource(R.drawable.eswitcher_btn_selected);
    		mStyle1Btn.setImageResource(R.drawable.eswitcher_btn_none);
    		mStyle2Btn.setImageResource(R.drawable.eswitcher_btn_none);      	  
    	}
    }

	/**
	 * Perform switch according to the button index: enables the chosen home
	 * activity, starts it and disables the current one
	 * @param btn int
	 */
	void performSwitch(int btn) {
		// The order of steps matters: the target component is enabled before startActivity,
		// because a disabled component cannot be launched, and the old one is disabled only
		// afterwards. For example, with "Launcher2" stored and btn 0, HomeActivity is enabled and
		// started, then HomeActivity2 is disabled.
		if(btn == 0){
			String defaultValue = mSettingsPreferences.getString("default_launcher", "");
			Log.d("ESwitcherActivity", "btn == " + "11111");
			Log.d("ESwitcherActivity", "default_launcher == " + defaultValue);
			if (!defaultValue.equals("Launcher1")) {
				if (defaultValue.equals("Launcher2")) {
					// The sync broadcast goes out before any component state changes.
					this.sendBroadcast(new Intent("com.android.MiEasyMode.syncActivity"));
					ComponentName cn = new ComponentName(getPackageName(),HomeActivity.class.getName());
					// DONT_KILL_APP keeps this app's own process, which runs this activity, alive
					// through the change.
					mPM.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					// CLEAR_TOP removes any activities above an existing HomeActivity instance, so
					// the home screen comes to the front.
					startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					ComponentName cn2 = new ComponentName(getPackageName(),HomeActivity2.class.getName());
					mPM.setComponentEnabledSetting(cn2,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
				else if (defaultValue.equals("Launcher3")){
					this.sendBroadcast(new Intent("com.android.MiEasyMode.syncActivity"));
					ComponentName cn = new ComponentName(getPackageName(),HomeActivity.class.getName());
					mPM.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					ComponentName cn2 = new ComponentName(getPackageName(),HomeActivity3.class.getName());
					mPM.setComponentEnabledSetting(cn2,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}	
			}
			// The activity finishes even when nothing was switched, for example when the stored
			// value is empty or already "Launcher1".
			ESwitcherActivity.this.finish();			
		}
		else if(btn == 2){
			String defaultValue = mSettingsPreferences.getString("default_launcher", "");
			Log.d("ESwitcherActivity", "btn == " + "33333");
			Log.d("ESwitcherActivity", "default_launcher == " + defaultValue);
			// With "Launcher1" stored, HomeActivity is disabled; with "Launcher2", HomeActivity2
			// is disabled.
			if (!defaultValue.equals("Launcher3")) {
				if (defaultValue.equals("Launcher1")) {
					this.sendBroadcast(new Intent("com.android.MiEasyMode.syncActivity"));
					ComponentName cn = new ComponentName(getPackageName(),HomeActivity3.class.getName());
					mPM.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					startActivity(new Intent(this, HomeActivity3.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					ComponentName cn2 = new ComponentName(getPackageName(),HomeActivity.class.getName());
					mPM.setComponentEnabledSetting(cn2,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
				else if (defaultValue.equals("Launcher2")){
					this.sendBroadcast(new Intent("com.android.MiEasyMode.syncActivity"));
					ComponentName cn = new ComponentName(getPackageName(),HomeActivity3.class.getName());
					mPM.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					startActivity(new Intent(this, HomeActivity3.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					ComponentName cn2 = new ComponentName(getPackageName(),HomeActivity2.class.getName());
					mPM.setComponentEnabledSetting(cn2,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}	
			}
			ESwitcherActivity.this.finish();
			
		}
		else if(btn == 1){
			String defaultValue = mSettingsPreferences.getString("default_launcher", "");
			Log.d("ESwitcherActivity", "btn == " + "22222");
			Log.d("ESwitcherActivity", "default_launcher == " + defaultValue);
			if (!defaultValue.equals("Launcher2")) {
				if (defaultValue.equals("Launcher1")) {
					this.sendBroadcast(new Intent("com.android.MiEasyMode.syncActivity"));
					ComponentName cn = new ComponentName(getPackageName(),HomeActivity2.class.getName());
					mPM.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					startActivity(new Intent(this, HomeActivity2.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					ComponentName cn2 = new ComponentName(getPackageName(),HomeActivity.class.getName());
					mPM.setComponentEnabledSetting(cn2,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
				else if (defaultValue.equals("Launcher3")){
					this.sendBroadcast(new Intent("com.android.MiEasyMode.syncActivity"));
					ComponentName cn = new ComponentName(getPackageName(),HomeActivity2.class.getName());
					mPM.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					startActivity(new Intent(this, HomeActivity2.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					ComponentName cn2 = new ComponentName(getPackageName(),HomeActivity3.class.getName());
					mPM.setComponentEnabledSetting(cn2,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}	
			}
			ESwitcherActivity.this.finish();
		}	
	}	
}
