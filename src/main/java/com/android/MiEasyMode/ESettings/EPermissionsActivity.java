/*
 * Permission prompt, shown as a dialog each time the activity resumes. Every onResume sets
 * "accept_permissions" to false, inflates a layout with an "always hide" checkbox tracked in
 * alwaysChecked, and shows a CommonDialog. Reject simply finishes. Accept saves the acceptance,
 * and also "always_hide_permissions" if the box is checked, then starts the first home activity
 * variant that launches. The menu and back keys finish the activity from both the activity and the
 * dialog.
 */
package com.android.MiEasyMode.ESettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher2.HomeActivity2;
import com.android.MiEasyMode.ELauncher3.HomeActivity3;
import com.android.MiEasyMode.R;

public class EPermissionsActivity extends Activity {

    private CheckBox alwaysHideBtn;
	/**
	 * Reset to false on each onResume, so a checkbox state from an earlier dialog does not carry
	 * over.
	 */
	private boolean alwaysChecked = false;
    private SharedPreferences mSettingsPreferences ;
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingsPreferences = getSharedPreferences("PREFERENCE_DESKTOP_SETTINGS", Context.MODE_PRIVATE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onResume() {
		
         LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
         View layout = inflater.inflate(R.layout.settings_permissions_main, null);
         alwaysHideBtn = (CheckBox)layout.findViewById(R.id.alwaysHideBtn);
         alwaysHideBtn.setOnCheckedChangeListener(listener);
         alwaysChecked = false;
         // Acceptance is cleared before the dialog shows. It stays false if the user rejects or
         // leaves by key.
         mSettingsPreferences.edit().putBoolean("accept_permissions", false).commit();
                
         CommonDialog.Builder builder=new CommonDialog.Builder(this);
         builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

             @Override
             public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
   				if (keyCode == KeyEvent.KEYCODE_MENU
   						|| keyCode == KeyEvent.KEYCODE_BACK) {
   					finish();
   				}
   				// Returning false leaves the key for the dialog's own handling too.
   				return false;
             }
             
         });
         builder.setView(layout);  
         // The positive button carries the reject label and the negative button carries the accept
         // label. The handlers follow the labels, not the button roles.
         builder.setPositiveButton(R.string.permission_btn_reject, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
         builder.setNegativeButton(R.string.permission_btn_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (alwaysChecked) {
						mSettingsPreferences.edit().putBoolean("always_hide_permissions", true).commit();
					}
					mSettingsPreferences.edit().putBoolean("accept_permissions", true).commit();

					// Try each home activity variant in turn
					try {
						// startActivity throws when a class cannot be resolved, which moves on to
						// the next variant. If all three fail, the error is logged and the
						// activity still finishes.
						startActivity(new Intent(getApplicationContext(), HomeActivity.class));
					} catch (Exception e) {
						try {
							startActivity(new Intent(getApplicationContext(), HomeActivity2.class));
						} catch (Exception e2) {
							try {
								startActivity(new Intent(getApplicationContext(), HomeActivity3.class));
							} catch (Exception e3) {
								AppLog.e("help", "---startActivity--home--e3=" + e3);
							}
						}
					}
					finish();
				}
			});
         builder.show(); 
		 
         super.onResume();
    }


	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
			alwaysChecked = isChecked;

		}
	};

}
