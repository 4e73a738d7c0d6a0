/*
 * Lets the user turn emergency calling, emergency SMS, the overall emergency helper and location
 * sending on or off. Each choice is stored through an emergencyNumberUtil, and the matching
 * setting rows are shown or hidden. onCreate binds the views and registers this activity as
 * listener for the four switches and three clickable rows. onResume reloads every stored state
 * into the switches and refreshes the number summaries, so returning from a sub-screen opened by
 * onClick shows its new data. onCheckedChanged writes user changes back and links the child
 * switches to the master switch; when no number is configured, a delayed Handler message flips a
 * child switch back.
 */
package com.android.MiEasyMode.ELockScreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.widget.CommonSwitch;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

@SuppressLint({"ParserError", "ShowToast"})
public class EmergencySecondSettings extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private CommonSwitch emergencyHelperSwitch;
	
	private CommonSwitch emergencyCallSwitch;
	private CommonSwitch emergencySmsSwitch;
	
	private LinearLayout emergencyCall;
	private LinearLayout setEmergencySmsContacts;
	private LinearLayout setSmsContext;
	

	private LinearLayout setEmergencyCall;

	private TextView setEmergencyCallView;
	private TextView setEmergencySmsContactsView;
	
	
	private Button finishButton;
	private Button cancelButton;
	
	private LinearLayout line2;
	private LinearLayout line4;
	private LinearLayout line5;
	private LinearLayout line6;

	private LinearLayout locationSwitch;
	private CommonSwitch emergencyLocationSwitch;
	
	// Created in onCreate; onResume and the listener methods read it, so they rely on onCreate
	// having run first.
	public emergencyNumberUtil myEmergencyNumberUtil;
	
	public boolean isFirstTime = false;
	
	/** True while onResume shows the stored states, so the listeners store nothing then. */
	private boolean mShowingStored = false;
	

	@Override
	protected void onResume() {
		
		super.onResume();
		AppLog.e("mq", "EmergencySecondSettings onResume!");
		
		boolean isChecked;
		// Raising this flag before the setChecked calls makes onCheckedChanged return at once, so
		// loading stored values neither writes them back nor runs the open-master or reset-to-off
		// logic; it is lowered only after all four switches are set.
		mShowingStored = true;
		isChecked = false;
		// Any nonzero stored item counts as on: a call item of 1 checks the switch and shows the
		// call row and its separator, while 0 unchecks and hides them.
		if(myEmergencyNumberUtil.getCallItem()!=0){
			isChecked = true;
		}
		emergencyCallSwitch.setChecked(isChecked);
		showSetEmergencyCall(isChecked);
		
		isChecked = false;
		if(myEmergencyNumberUtil.getSmsItem()!=0){
			isChecked = true;
		}
		emergencySmsSwitch.setChecked(isChecked);
		showSetEmergencySms(isChecked);

		emergencyHelperSwitch.setChecked(myEmergencyNumberUtil.getEmergencySwitch());
		emergencyLocationSwitch.setChecked(myEmergencyNumberUtil.getSmsLocation());
		mShowingStored = false;

		printTurn();

		// Refreshed on every resume because the sub-screens opened from onClick change the stored
		// numbers.
		setPhoneNumberText();
		setSmsNumberText();

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// uses it.
		setTheme(((LauncherApplication) getApplication()).getMyTheme());
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock_emergency_second_settings);
		
		emergencyHelperSwitch = (CommonSwitch) findViewById(R.id.emergencyHelperSwitch);
		emergencyHelperSwitch.setOnCheckedChangeListener(this);
		
		emergencyCallSwitch = (CommonSwitch) findViewById(R.id.emergencyCallSwitch);
		emergencyCallSwitch.setOnCheckedChangeListener(this);
		emergencySmsSwitch = (CommonSwitch) findViewById(R.id.emergencySmsSwitch);
		emergencySmsSwitch.setOnCheckedChangeListener(this);

		
		
		setEmergencyCall = (LinearLayout) findViewById(R.id.setEmergencyCall);
		setEmergencyCall.setOnClickListener(this);
		setEmergencyCallView = (TextView) findViewById(R.id.setEmergencyCallView);
		
		setEmergencySmsContacts = (LinearLayout) findViewById(R.id.setEmergencySmsContacts);
		setEmergencySmsContacts.setOnClickListener(this);
		
		setEmergencySmsContactsView = (TextView) findViewById(R.id.setEmergencySmsContactsView);
		
		setSmsContext = (LinearLayout) findViewById(R.id.setEmergencySmsContext);
		setSmsContext.setOnClickListener(this);

		
		emergencyLocationSwitch = (CommonSwitch) findViewById(R.id.emergencyLocationSwitch);
		emergencyLocationSwitch.setOnCheckedChangeListener(this);
		
		line2 = (LinearLayout) findViewById(R.id.null2);
		line4 = (LinearLayout) findViewById(R.id.null4);
		line5 = (LinearLayout) findViewById(R.id.null5);
		line6 = (LinearLayout) findViewById(R.id.null6);
		
		locationSwitch = (LinearLayout) findViewById(R.id.locationSwitch);

		myEmergencyNumberUtil = new emergencyNumberUtil(this);

		isFirstTime = true;
	}

	// Logs the stored call item, master switch and SMS item, once per resume and before and after
	// each handled switch change.
	private void printTurn() {
		AppLog.e("mq",
				"myEmergencyNumberUtil.getCallItem() = "
						+ myEmergencyNumberUtil.getCallItem());
		AppLog.e("mq",
				"getEmergencySwitch()="
						+ myEmergencyNumberUtil.getEmergencySwitch());
		AppLog.e("mq",
				"myEmergencyNumberUtil.getSmsItem() ="
						+ myEmergencyNumberUtil.getSmsItem());
	}

	// Resets a child switch after a refused switch-on. msg.what holds the switch's view id and
	// msg.obj the state to restore; for example, Boolean false has toString "false", which parses
	// back to false. The message arrives 500 ms after the tap, so the switch visibly moves and
	// then springs back.
	private Handler switchBtnRestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.emergencyCallSwitch) {

				emergencyCallSwitch.setChecked(Boolean.parseBoolean(msg.obj.toString()));
				showSetEmergencyCall(true);
			}
			if (msg.what == R.id.emergencySmsSwitch) {

				emergencySmsSwitch.setChecked(Boolean.parseBoolean(msg.obj.toString()));
				showSetEmergencySms(true);
			}
		}
	};

	// 不能拨打电话，则动作回弹
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Message msg;
		// Skips all handling while onResume copies stored states into the switches.
		if (mShowingStored) {
			return;
		}
		AppLog.e("mq", "mySwitch.isChecked() ?="
				+ buttonView
				+ isChecked);
		AppLog.e("mq", "onCheckedChanged() hasCallNumber=" + hasCallNumber());
		AppLog.e("mq", "onCheckedChanged() hasSmsNumber=" + hasSmsNumber());

		printTurn();

		// 如果是打开子开关时，应该打开总开关
		// 但如果没有设置，则不能打开开关
		if (buttonView.getId() == R.id.emergencyCallSwitch) {
			if (isChecked == true) {
				// Without a configured call number, the stored item is forced to 0 at once and the
				// switch is reset later by switchBtnRestHandler. With a number, turning the child
				// on stores 1 and also turns the master on.
				if (hasCallNumber() == false) {
					AppLog.e("mq", "onCheckedChanged() dialog call");
					msg = Message.obtain();
					msg.obj = false;
					msg.what = buttonView.getId();
					switchBtnRestHandler.sendMessageDelayed(msg, 500);
					myEmergencyNumberUtil.setCallItem(0);
				} else {
					myEmergencyNumberUtil.setCallItem(1);
					openHelperSwitch();
				}
			} else {
				myEmergencyNumberUtil.setCallItem(0);
			}
			// Row visibility follows the value just reported by the switch.
			showSetEmergencyCall(isChecked);
		} else if (buttonView.getId() == R.id.emergencySmsSwitch) {
			if (isChecked == true) {
				// Same rule as for calls, but availability comes from hasSmsNumber, which means at
				// least one SMS contact.
				if (hasSmsNumber() == false) {
					AppLog.e("mq", "onCheckedChanged() dialog sms");
					msg = Message.obtain();
					msg.obj = false;
					msg.what = buttonView.getId();
					switchBtnRestHandler.sendMessageDelayed(msg, 500);
					myEmergencyNumberUtil.setSmsItem(0);
				} else {
					myEmergencyNumberUtil.setSmsItem(1);
					openHelperSwitch();
				}
			} else {
				myEmergencyNumberUtil.setSmsItem(0);
			}
			showSetEmergencySms(isChecked);
		} else if (buttonView.getId() == R.id.emergencyHelperSwitch) {
			if (isChecked == true) {
				myEmergencyNumberUtil.setEmergencySwitch(true);
			} else {
				// Turning the master off also zeroes both stored child items and unchecks both
				// child switches; turning it on leaves the children unchanged.
				myEmergencyNumberUtil.setEmergencySwitch(false);
				closeChildSwitch();
			}
		} else if (buttonView.getId() == R.id.emergencyLocationSwitch) {
			if (isChecked == true) {
				myEmergencyNumberUtil.setSmsLocation(true);
			} else {
				myEmergencyNumberUtil.setSmsLocation(false);
			}
		}

		printTurn();

	}

	// 关闭子开关：1.电话;2.短信;
	private void closeChildSwitch() {
		// Both stored items end at 0. If unchecking a switch re-enters onCheckedChanged, its off
		// branch only stores 0 and hides the row, so the order of these steps does not change the
		// result.
		myEmergencyNumberUtil.setSmsItem(0);
		 emergencyCallSwitch.setChecked(false);
		myEmergencyNumberUtil.setCallItem(0);
		emergencySmsSwitch.setChecked(false);
	}

	// 打开紧急求助
	private void openHelperSwitch() {
		// Stores the master state directly as well as checking the switch, so the state is saved
		// even if setChecked fires no listener because the switch was already on.
		myEmergencyNumberUtil.setEmergencySwitch(true);
		emergencyHelperSwitch.setChecked(true);
	}

	private boolean hasCallNumber() {

		return myEmergencyNumberUtil.canChoiceCall();
	}

	private boolean hasSmsNumber() {

		return myEmergencyNumberUtil.hasOneSmsContact();
	}

	// 有设置号码时显示联系人和号码，否则显示提示
	private void setPhoneNumberText() {
		String firstEmergencyNum;
		String firstEmergencyName;
		String numberText;

		// With name N and number X, the text is the label, N and (X) on three lines; with an empty
		// name it is only the label and X. Without a non-empty first number, a hint string is
		// shown.
		if (myEmergencyNumberUtil.getFirstEmergencyNum() != null
				&& (myEmergencyNumberUtil.getFirstEmergencyNum().equals("") == false)) {
			
			
			firstEmergencyName = myEmergencyNumberUtil.getFirstEmergencyName();
			firstEmergencyNum = myEmergencyNumberUtil.getFirstEmergencyNum();
			numberText = getString(R.string.lock_set_up_num) + "\n" + firstEmergencyName +
					"\n(" + firstEmergencyNum + ")";
			if(firstEmergencyName.equals("")){
				numberText = getString(R.string.lock_set_up_num) + "\n" + firstEmergencyNum;
			}
			AppLog.e("mq", "show number = " + numberText);
			setEmergencyCallView.setText(numberText);
		} else {
			AppLog.e("mq", "show notify!!");
			setEmergencyCallView.setText(R.string.lock_set_call);
		}


	}
	
	
	

	private void setSmsNumberText() {
		String smsNum = getString(R.string.lock_set_up_num);
		if(myEmergencyNumberUtil.hasOneSmsContact()){
			// Walks number slots 0 to 4 and appends each non-empty one on its own line under the
			// label; for example, if slots 0 and 2 are set, the text is the label, then slot 0,
			// then slot 2.
			for(int i=0;i<5;i++){
				AppLog.e("mq", "*****[i]******  " + i);
				AppLog.e("mq", "*****myEmergencyNumberUtil.getNumbers(i).toString() ==******  " + myEmergencyNumberUtil.getNumbers(i).toString());
				if(myEmergencyNumberUtil.getNumbers(i).toString() != null&&myEmergencyNumberUtil.getNumbers(i).toString().equals("")==false){
					smsNum = smsNum+ "\n" + myEmergencyNumberUtil.getNumbers(i).toString();
				}
				AppLog.e("mq", "*****smsNum[i]******  " + smsNum);
			}
			AppLog.e("mq", "*****smsNum******  " + smsNum);
			setEmergencySmsContactsView.setText(smsNum);
		} else {
			setEmergencySmsContactsView.setText(R.string.lock_set_sms);
		}

	}

	// The call setting row and its separator line2 always share one visibility.
	private void showSetEmergencyCall(boolean show) {

		if (show == true) {
			setEmergencyCall.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
		} else {
			setEmergencyCall.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		}
	}

	// Both SMS setting rows, the location switch row and separators line4 to line6 are shown or
	// hidden together.
	private void showSetEmergencySms(boolean show) {

		if (show == true) {			
			setEmergencySmsContacts.setVisibility(View.VISIBLE);
			setSmsContext.setVisibility(View.VISIBLE);
			locationSwitch.setVisibility(View.VISIBLE);
			line4.setVisibility(View.VISIBLE);
			line5.setVisibility(View.VISIBLE);
			line6.setVisibility(View.VISIBLE);
		} else {
			setEmergencySmsContacts.setVisibility(View.GONE);
			setSmsContext.setVisibility(View.GONE);
			locationSwitch.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);
			line6.setVisibility(View.GONE);
		}
	}



	@Override
	public void onClick(View v) {
		AppLog.e("mq",
				"onClick() View ?= "
						+ v);

		// Views are matched by identity against the fields bound in onCreate.
		if (v == setEmergencyCall) {
			Intent intent = new Intent();
			intent.setClass(this, EmergencyCallContactSetting.class);
			startActivity(intent);
		} else if (v == setEmergencySmsContacts) {
			Intent intent = new Intent();
			intent.setClass(this, EmergencySmsContactsSetting.class);
			startActivity(intent);

		} else if (v == setSmsContext) {
			Intent intent = new Intent();
			intent.setClass(this, EditSmsContext.class);
			startActivity(intent);

		}

	}

}
