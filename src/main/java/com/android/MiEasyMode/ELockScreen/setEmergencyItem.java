/*
 * Lets the user choose which emergency actions (call, SMS, alarm) are used, as the step after
 * SetEmergencyContacts. onResume loads the stored flags into three switches, and call and SMS are
 * disabled when no first emergency number exists. Each toggle in onCheckedChanged writes its flag
 * back through emergencyNumberUtil, then isOneItemCheck decides whether finish stays enabled. Back
 * is swallowed, so the previous and finish buttons are the ways out.
 */
package com.android.MiEasyMode.ELockScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.widget.CommonSwitch;
import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

public class setEmergencyItem extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	private CommonSwitch callView,smsView,sosView;
	private Button beforeButton, finishButton;
	private ScrollView smsText;
	
	/**
	 * Created in onCreate; the handlers decide from the stored flags it returns, not from the
	 * switches' own state.
	 */
	public emergencyNumberUtil myEmergencyNumberUtil;

	
	private void printTurn(){
		AppLog.e("mq", "myEmergencyNumberUtil.getCallItem() = "+myEmergencyNumberUtil.getCallItem());
		AppLog.e("mq", "myEmergencyNumberUtil.getAlarmItem()="+myEmergencyNumberUtil.getAlarmItem());
		AppLog.e("mq", "myEmergencyNumberUtil.getSmsItem() ="+myEmergencyNumberUtil.getSmsItem());
	
	}
	
	/**
	 * Maps each switch to its stored flag: 1 when checked, 0 when not. Any other id writes nothing
	 * and only the finish check runs. If isOneItemCheck then finds nothing usable, finish is
	 * disabled and greyed, and a toast asks for a choice.
	 */
	public void onCheckedChanged(CompoundButton mySwitch, boolean isChecked) {
		AppLog.e("mq", "mySwitch.isChecked() ?="+mySwitch +  isChecked);
		printTurn();
		if(mySwitch.getId()==R.id.callCheckBox){
			if(!isChecked) myEmergencyNumberUtil.setCallItem(0);
			else myEmergencyNumberUtil.setCallItem(1);
			
		}else{
			if(mySwitch.getId()==R.id.smsCheckBox){
				if(!isChecked){
					myEmergencyNumberUtil.setSmsItem(0);
				}else{
					myEmergencyNumberUtil.setSmsItem(1);
				}
				// The SMS text area follows the flag as read back from storage, so it shows what
				// was saved.
				updateSmsView(myEmergencyNumberUtil.getSmsItem()!=0);
				
			}else{
				if(mySwitch.getId()==R.id.sosCheckBox){
					if(!isChecked) myEmergencyNumberUtil.setAlarmItem(0);
					else myEmergencyNumberUtil.setAlarmItem(1);
				}
			}
			
		}
		
		if(!myEmergencyNumberUtil.isOneItemCheck()){
			AppLog.e("mq","finishButton.setEnabled(false)");
			finishButton.setEnabled(false);
			finishButton.setTextColor(getResources().getColor(R.color.lock_gray_text_color));
			Toast.makeText(this, R.string.lock_choice, Toast.LENGTH_LONG).show();
		}else{
			AppLog.e("mq","finishButton.setEnabled(true)");
			finishButton.setEnabled(true);
			finishButton.setTextColor(getResources().getColor(R.color.lock_button_text_color));
		}
		printTurn();
	}
	
	@Override
	public void onClick(View v) {
		AppLog.e("mq","onClick!!");
		// Previous reopens the contacts screen and finishes this one, so going back does not stack
		// copies of this screen.
		if (v == beforeButton) {
			Intent intent = new Intent();
						intent.setClass(this, SetEmergencyContacts.class);
						startActivity(intent);
						finish();
		} else if (v == finishButton) {
			// finish() only schedules the close, so the writes that follow still run: they mark
			// first-time setup as done (0) and turn the emergency switch on.
			finish();
			/**首次进入已设定过*/
			myEmergencyNumberUtil.setFirstTime(0);
			myEmergencyNumberUtil.setEmergencySwitch(true);
		}
	}
	
	/**
	 * INVISIBLE hides the text but keeps its layout space, whereas GONE would collapse it.
	 */
	private void updateSmsView(boolean isVisible){
		if(isVisible)
			smsText.setVisibility(View.VISIBLE);
		else 
			smsText.setVisibility(View.INVISIBLE);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated views.
		setTheme(((LauncherApplication) getApplication()).getMyTheme());
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which Android otherwise rejects
		// with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lock_set_emergency_item);

		callView = (CommonSwitch) findViewById(R.id.callCheckBox);
		callView.setOnCheckedChangeListener(this);
		
		smsView = (CommonSwitch) findViewById(R.id.smsCheckBox);
		smsView.setOnCheckedChangeListener(this);
		
		sosView = (CommonSwitch) findViewById(R.id.sosCheckBox);
		sosView.setOnCheckedChangeListener(this);
		
		beforeButton = (Button) findViewById(R.id.before);
		beforeButton.setOnClickListener(this);
		
		finishButton = (Button) findViewById(R.id.finish);
		finishButton.setOnClickListener(this);
		
		smsText = (ScrollView) findViewById(R.id.smsText);

		
		myEmergencyNumberUtil = new emergencyNumberUtil(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back, and home when it is delivered, leaving the previous and
		// finish buttons as the only exits.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Call and SMS can be chosen only when a first emergency number exists, SMS only when an
		// SMS contact is set too, as the SOS texts only those. Otherwise both are disabled and
		// shown as off.
		if (myEmergencyNumberUtil.canChoiceCall()){
			callView.setEnabled(true);
			smsView.setEnabled(myEmergencyNumberUtil.hasOneSmsContact());
			callView.setChecked((myEmergencyNumberUtil.getCallItem()==0)?false:true);
			smsView.setChecked((myEmergencyNumberUtil.getSmsItem()==0)?false:true);
			updateSmsView(myEmergencyNumberUtil.getSmsItem()==0?false:true);
		}else{callView.setEnabled(false);
		smsView.setEnabled(false);
		callView.setChecked(false);
		smsView.setChecked(false);
		updateSmsView(false);
		}
		AppLog.e("mq","myEmergencyNumberUtil.getAlarmItem =="+myEmergencyNumberUtil.getAlarmItem());
		sosView.setChecked((myEmergencyNumberUtil.getAlarmItem()==0)?false:true);
		// If nothing usable is on, for example with no first number and the alarm stored as 0, SOS
		// is forced on and saved. A valid choice then always exists, which is why finish is
		// enabled without a further check.
		if(!myEmergencyNumberUtil.isOneItemCheck()) {
			sosView.setChecked(true);
			myEmergencyNumberUtil.setAlarmItem(1);
		}
		finishButton.setEnabled(true);
		finishButton.setTextColor(getResources().getColor(R.color.lock_button_text_color));
		printTurn();
	}
}
