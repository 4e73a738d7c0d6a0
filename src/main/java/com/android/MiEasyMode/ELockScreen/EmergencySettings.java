/*
 * Shows which emergency actions are set up and lets the user turn the whole emergency helper on or
 * off, through an emergencyNumberUtil created in onCreate. On every return, onResume reloads the
 * stored items to show or hide the alarm, call and SMS rows and to set the switch.
 * onCheckedChanged writes the switch state back. A bottom menu offers either going to the contact
 * setup screen or simply closing, and onKeyDown handles the Back and Home keys.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.widget.CommonSwitch;
import com.android.MiEasyMode.R;

public class EmergencySettings extends BaseActivity implements
CompoundButton.OnCheckedChangeListener {
	private TextView setEmergencyCall;
	private TextView setEmergencyContactOne;
	private TextView setEmergencyContactTwo;
	private TextView setEmergencyContactThree;
	private TextView setEmergencySms;
	private TextView setEmergencyAlarm;
	private TextView setEmergencyContacts;
	
	private LinearLayout alarmLine;
	private LinearLayout callLine;
	private LinearLayout smsLine;
	private LinearLayout alarmLinearLayout;
	private LinearLayout callLinearLayout;
	private LinearLayout smsLinearLayout;
	
	private Button mEmergencyResetButton;
	private Button mEmergencyResetFinsh;
	private CommonSwitch mySwitch;
	public emergencyNumberUtil myEmergencyNumberUtil;

	
	/**
	 * Ids passed to addBottomMenuItem and matched in onBottomMenuItemClick, so the two values must
	 * stay distinct.
	 */
	private int BOTTOM_MENU_FIRST = 0; 
	private int BOTTOM_MENU_SECOND = 1;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only an item value of exactly 1 shows a row. The call and SMS rows also need
		// canChoiceCall to be true, so both are hidden when it is false even if their item is 1.
		if (myEmergencyNumberUtil.getAlarmItem()==1) {
			setEmergencyAlarm.setVisibility(View.VISIBLE);
			alarmLinearLayout.setVisibility(View.VISIBLE);
			alarmLine.setVisibility(View.VISIBLE);
		} else {
			setEmergencyAlarm.setVisibility(View.GONE);
			alarmLinearLayout.setVisibility(View.GONE);
			alarmLine.setVisibility(View.GONE);
		}
		if (myEmergencyNumberUtil.getSmsItem()==1
    		&&myEmergencyNumberUtil.canChoiceCall()) {
			setEmergencySms.setVisibility(View.VISIBLE);
			smsLinearLayout.setVisibility(View.VISIBLE);
			smsLine.setVisibility(View.VISIBLE);
		} else {
			setEmergencySms.setVisibility(View.GONE);
			smsLinearLayout.setVisibility(View.GONE);
			smsLine.setVisibility(View.GONE);
		}
		
		if (myEmergencyNumberUtil.getCallItem()==1
				&&myEmergencyNumberUtil.canChoiceCall()) {
			setEmergencyCall.setVisibility(View.VISIBLE);
			callLinearLayout.setVisibility(View.VISIBLE);
			callLine.setVisibility(View.VISIBLE);
		} else {
			setEmergencyCall.setVisibility(View.GONE);
			callLinearLayout.setVisibility(View.GONE);
			callLine.setVisibility(View.GONE);
		}
		
		// Applied after all row visibility is set; if setChecked triggers onCheckedChanged, that
		// only stores the same value again.
		mySwitch.setChecked(myEmergencyNumberUtil.getEmergencySwitch());
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.lock_emergency_settings);
		showBottomMenu(true);
				
		setEmergencyAlarm = (TextView) getContentLayout().findViewById(R.id.setEmergencyAlarm);
		setEmergencyCall = (TextView) getContentLayout().findViewById(R.id.setEmergencyCall);
		setEmergencySms = (TextView) getContentLayout().findViewById(R.id.setEmergencySms);

		alarmLinearLayout = (LinearLayout) getContentLayout().findViewById(R.id.setNumAlarmLinearLayout);
		callLinearLayout = (LinearLayout) getContentLayout().findViewById(R.id.setNumCallLinearLayout);
		smsLinearLayout = (LinearLayout) getContentLayout().findViewById(R.id.setNumSmsLinearLayout);
		alarmLine = (LinearLayout) getContentLayout().findViewById(R.id.line1);
		callLine = (LinearLayout) getContentLayout().findViewById(R.id.line2);
		smsLine = (LinearLayout) getContentLayout().findViewById(R.id.line3);

		mySwitch = (CommonSwitch) getContentLayout().findViewById(R.id.mySwitch);
		mySwitch.setOnCheckedChangeListener(this);

		myEmergencyNumberUtil = new emergencyNumberUtil(this);
		// getFirstTime is called on the class, not on the instance, and its result is only logged.
		AppLog.e("mq", "myEmergencyNumberUtil.getFirstTime() = "
				+ emergencyNumberUtil.getFirstTime());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and Home is swallowed, both returning true so the event goes no
		// further; any other key goes to BaseActivity.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			finish();
		}else if(event.getKeyCode() == KeyEvent.KEYCODE_HOME){
			// HOME 键直接消费
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onCreateMiOptionsMenu() {
		addBottomMenuItem(new CommonMenuItem(R.string.lock_reset_emergemcy, BOTTOM_MENU_FIRST));
		addBottomMenuItem(new CommonMenuItem(R.string.lock_reset_emergemcy_finish, BOTTOM_MENU_SECOND));
	}

	@Override
	protected void onPrepareMiOptionsMenu() {
		
	}

	@Override
	protected void onOptionMenuItemClick(int menuItemId) {
		
	}
	
	@Override
	protected void onBottomMenuItemClick(int menuItemId){
		// Reset opens SetEmergencyContacts and finishes this screen, so leaving that screen does
		// not return here; Finish simply closes.
		if(menuItemId == BOTTOM_MENU_FIRST){
			Intent intent = new Intent();
			intent.setClass(EmergencySettings.this, SetEmergencyContacts.class);
			startActivity(intent);
			finish();
		}else if(menuItemId == BOTTOM_MENU_SECOND){
			finish();
		}
	}
	
	// 保存紧急求助总开关状态
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The stored value comes from mySwitch.isChecked() rather than from the isChecked argument
		// or buttonView.
		AppLog.e("mq", "mySwitch.isChecked() ==" + mySwitch.isChecked());

		if (mySwitch.isChecked() == true) {

			myEmergencyNumberUtil.setEmergencySwitch(true);

		} else {

			myEmergencyNumberUtil.setEmergencySwitch(false);

		}

	}
	
}
