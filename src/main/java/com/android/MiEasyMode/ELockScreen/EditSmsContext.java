/*
 * Screen for editing the text of the emergency SMS, which is stored through emergencyNumberUtil.
 * onCreate fills the input field with the saved text, or with a default string resource when the
 * saved text is empty. In the bottom menu, the finish item saves the field and the cancel item
 * clears it without saving. Both items then return to EmergencySecondSettings.
 */
package com.android.MiEasyMode.ELockScreen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.R;

@SuppressLint({ "NewApi", "NewApi" })
public class EditSmsContext  extends BaseActivity implements View.OnClickListener{
    
	private EditText mEmergencySms;
	private final int BOTTOM_MENU_FIRST = 0;
	private final int BOTTOM_MENU_SECOND = 1;

	// This is created in onCreate, and getSmsContext and saveSmsContext both read it, so neither
	// may run before onCreate.
	public emergencyNumberUtil myEmergencyNumberUtil;
	
	private String getSmsContext() {
		return myEmergencyNumberUtil.getSmsContext();
	}
	
	private void saveSmsContext() {
		myEmergencyNumberUtil.setSmsContext(mEmergencySms.getText().toString());
	}
	
    // Returns to the settings screen below (a fresh one if there is none) and finishes this one.
    public void goBackToSetting() {
        Intent intent = new Intent();
        intent.setClass(this, EmergencySecondSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

	@Override
	protected void onBottomMenuItemClick(int itemId) {
		if (itemId == BOTTOM_MENU_SECOND) {
			saveSmsContext();
			goBackToSetting();
		} else if (itemId == BOTTOM_MENU_FIRST) {
			// Clearing the field only changes the screen. Nothing is written, so the stored text
			// stays as it was.
			mEmergencySms.setText("");
			goBackToSetting();
		}
	}


	@Override
	protected void onCreateMiOptionsMenu() {
		addBottomMenuItem(new CommonMenuItem(R.string.lock_cancel,
				R.drawable.common_btn_bottom_cancel_nor, BOTTOM_MENU_FIRST));
		addBottomMenuItem(new CommonMenuItem(R.string.lock_finish,
				R.drawable.common_btn_bottom_right_nor, BOTTOM_MENU_SECOND));
		
	}

	@Override
	protected void onOptionMenuItemClick(int itemId) {
		
	}

	@Override
	protected void onPrepareMiOptionsMenu() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.lock_edit_sms_context);
		setTitle(R.string.lock_edit_sms_context);
		showBottomMenu(true);
		mEmergencySms = (EditText)getContentLayout().findViewById(R.id.input_sms);
		mEmergencySms.setOnClickListener(this);
		myEmergencyNumberUtil = new emergencyNumberUtil(EditSmsContext.this);
		// A stored text that is empty counts as no text, and the default helper message is shown
		// in its place.
		if (!getSmsContext().equals("")) {
			mEmergencySms.setText(getSmsContext());
		} else {
			mEmergencySms.setText(R.string.lock_emegency_helper_sms);
		}
		
	}
	
	@Override
	public void onClick(View view) {
		
	}
}
