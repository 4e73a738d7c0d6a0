/*
 * A setup step that sets the first emergency number, either picked from contacts or typed in. The
 * contact-search screen returns a Data row id, and setContact turns it into name and phoneNumber.
 * showNumber stores them as the first number only while none is stored, and checkCanAddContacts
 * then refreshes the input controls. The next-step menu item stores a typed number under the same
 * condition and opens setEmergencyItem. onResume redisplays whatever first number
 * emergencyNumberUtil holds.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.R;

public class SetEmergencyContacts extends BaseActivity implements View.OnClickListener {
	private static final String ContactsID = "_id";
	/**
	 * Column that setContact sorts its query results by.
	 */
	private static final String ContactsDISPLAY_NAME = "display_name";
	private static final String ContactsHAS_PHONE_NUMBER = "has_phone_number";
	private static final String ContactsPHOTO_ID = "photo_id";
	public static final Uri CONTENT_URI = Uri.parse("content://contacts/people");
	private ImageButton contactsbutton;
	private ImageView deleteContact ,deleteContact2 ,deleteContact3;
	private TextView mNumTextView ,mNumTextView2 ,mNumTextView3;
	private EditText mInputNumText;
	/**
	 * phoneNumber and name are filled by setContact and read right after it in onActivityResult.
	 */
	private String phoneNumber , name ,firstNum , secNum;
	/**
	 * Request code for the picker; onActivityResult acts on resultCode alone.
	 */
	private int GETCONTACT = 100;
	private int BOTTOM_MENU_FIRST = 0,BOTTOM_MENU_SECOND =1;
	
	public emergencyNumberUtil myEmergencyNumberUtil;
    
	/**
	 * Looks up the Data row whose _ID equals id and copies its number and display name into the
	 * fields; with no match, the fields keep their old values.
	 */
	private void setContact(long id) {
		AppLog.e("mq", "setContact Dataid =" + id);
		String[] projection = new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  };
		String selection = ContactsContract.Data._ID + "=" + id ;
		Cursor dataCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
                projection, selection, null, ContactsDISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (dataCursor.getCount() >= 1 ) {
            try {
                if (dataCursor.moveToFirst()) {
                	phoneNumber = dataCursor.getString(1);
        			name = dataCursor.getString(2);
                }
            } finally {
            	dataCursor.close();
            }
			AppLog.e("mq", "phoneNumber =" + phoneNumber);
			AppLog.e("mq", "name =" + name);
		} else {
			dataCursor.close();
		}
	}
	
	// Shows and stores the picked contact only while no first emergency number is set.
	private void showNumber(String name , String num ){
		AppLog.e("mq", "getFirstEmergencyNum =" + myEmergencyNumberUtil.getFirstEmergencyNum());
		AppLog.e("mq", "getSecEmergencyNum =" + myEmergencyNumberUtil.getSecEmergencyNum());
	
			if(myEmergencyNumberUtil.getFirstEmergencyNum() == null || myEmergencyNumberUtil.getFirstEmergencyNum().equals("")){
				// Shows two lines, name then number; with an empty or null name and num 555, the
				// text is just 555.
				String contact = name + "\n" + num;
				if(name == null || name.equals("") ){
					contact = num;
				}
				// An empty number stores and shows nothing, so picking a contact without a number
				// leaves the current state as it is.
				if(num != null && !num.equals("")){
				 AppLog.e("mq", "****contact**** =" + contact);
				 mNumTextView.setText(contact);
				 deleteContact.setVisibility(View.VISIBLE);
				myEmergencyNumberUtil.saveFirstEmergencyName(name); 
				myEmergencyNumberUtil.saveFirstEmergencyNum(num);
				}
			}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode) {
		case RESULT_OK:
			Bundle dataBundle= data.getExtras();	
			long id = dataBundle.getLong("Key_id");
			AppLog.e("mq", "RESULT_OK =" + dataBundle);
			setContact(id);
			String contacts = name + phoneNumber;
			 AppLog.e("mq", "contacts =" + contacts);
			showNumber(name ,phoneNumber);
			// A successful pick may have filled the first slot, so the controls are refreshed.
			checkCanAddContacts();
			break;

		default:
			break;
		}
	}
	
	/**
	 * When isThreeCalls() is true, hides the picker button and the input field; INVISIBLE keeps
	 * their layout space.
	 */
	private void checkCanAddContacts(){
		if(myEmergencyNumberUtil.isThreeCalls()){
			contactsbutton.setVisibility(View.INVISIBLE);
			mInputNumText.setVisibility(View.INVISIBLE);
		}else{
			contactsbutton.setVisibility(View.VISIBLE);
			mInputNumText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onBottomMenuItemClick(int itemId) {
		AppLog.e("mq", "onClick!!");
		// The typed text is read before either branch clears the field.
		String temptNum = mInputNumText.getText().toString();
		String firstNum = myEmergencyNumberUtil.getFirstEmergencyNum();
		String secNum = myEmergencyNumberUtil.getSecEmergencyNum();
		myEmergencyNumberUtil.getThirdEmergencyNum();
		AppLog.e("mq", "onClick-----temptNum =" + temptNum);
		AppLog.e("mq", "onClick-----firstNum =" + firstNum);
		AppLog.e("mq", "onClick-----secNum =" + secNum);
		Intent intent ;
		if (itemId==BOTTOM_MENU_FIRST){
			mInputNumText.setText("");
			finish();
		 } else if(itemId==BOTTOM_MENU_SECOND){
			 mInputNumText.setText("");
				
			 	// A typed number becomes the first emergency number only if it is non-empty,
			 	// isPhoneNumberExist rejects it, and no first number is stored yet. Its name is
			 	// saved as "" so that onResume shows the number alone. In every other case the
			 	// text is dropped, and the screen still moves on to setEmergencyItem.
			 	if(temptNum != null && !temptNum.equals("") && !myEmergencyNumberUtil.isPhoneNumberExist(temptNum))
				{			
			 		if(firstNum == null || firstNum.equals("")){	 			
							myEmergencyNumberUtil.saveFirstEmergencyName("");
							myEmergencyNumberUtil.saveFirstEmergencyNum(temptNum);
			 		}				
				}
				intent = new Intent();
				intent.setClass(this,setEmergencyItem.class);
				startActivity(intent);
				finish();
		}
		checkCanAddContacts();
	}

	public void onClick(View v) {
		AppLog.e("mq", "onClick!!");
		String temptNum = mInputNumText.getText().toString();
		String firstNum = myEmergencyNumberUtil.getFirstEmergencyNum();
		String secNum = myEmergencyNumberUtil.getSecEmergencyNum();
		myEmergencyNumberUtil.getThirdEmergencyNum();
		AppLog.e("mq", "onClick-----temptNum =" + temptNum);
		AppLog.e("mq", "onClick-----firstNum =" + firstNum);
		AppLog.e("mq", "onClick-----secNum =" + secNum);
		if (v == contactsbutton) {
			AppLog.e("mq", "startActivityForResult =" );
			Intent con = new Intent(Intent.ACTION_PICK);
			con.setClassName("com.android.MiEasyMode", 
					"com.android.MiEasyMode.EContacts.ContactSearch");
			
			startActivityForResult(con, GETCONTACT);
		} else if (v == deleteContact) {
			// Only the number is cleared, not the stored name; onResume and showNumber treat an
			// empty number as unset, so the old name is ignored.
			mNumTextView.setText("");	
			myEmergencyNumberUtil.saveFirstEmergencyNum("");
			deleteContact.setVisibility(View.INVISIBLE);
		}
		checkCanAddContacts();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentLayout(R.layout.lock_set_emergency_contacts);
		this.setTitle(R.string.lock_set_num_title);
		this.showBottomMenu(true);
		contactsbutton = (ImageButton) this.findViewById(R.id.contacts_button);
		contactsbutton.setOnClickListener(this);
		deleteContact = (ImageView) this.findViewById(R.id.delete_contact);
		deleteContact.setOnClickListener(this);
		
		mNumTextView = (TextView) this.findViewById(R.id.contacts_num);
		mInputNumText = (EditText) this.findViewById(R.id.input_num);	
		// Created last; onResume, which runs after onCreate, reads through it.
		myEmergencyNumberUtil = new emergencyNumberUtil(this);
	}
	
	// Back closes the screen; Home is consumed.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result ;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result ;
	}
	
	@Override
    protected void onOptionMenuItemClick(int itemId) {
		
	}
	@Override
	protected void onCreateMiOptionsMenu() {
		// Cancel and next-step items, given as labels without icons, whose ids are matched in
		// onBottomMenuItemClick.
		this.addBottomMenuItem(new CommonMenuItem(R.string.lock_choice_chanel,BOTTOM_MENU_FIRST));
		this.addBottomMenuItem(new CommonMenuItem(R.string.lock_next_setup,BOTTOM_MENU_SECOND));
	}

	@Override
	protected void onPrepareMiOptionsMenu() {

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.e("mq", "onResume=-----_getFirstEmergencyNum =" + myEmergencyNumberUtil.getFirstEmergencyNum());
		AppLog.e("mq", "onResume-----getSecEmergencyNum =" + myEmergencyNumberUtil.getSecEmergencyNum());
		// With no stored first number, the delete icon is hidden. Otherwise the text shows name
		// and number, for example name empty and number 555 gives just 555.
		if (myEmergencyNumberUtil.getFirstEmergencyNum() == null||myEmergencyNumberUtil.getFirstEmergencyNum().equals("")) {	
			AppLog.e("mq", "onResume-----INVISIBLE =");
			deleteContact.setVisibility(View.INVISIBLE);
		}else {
			String _name = myEmergencyNumberUtil.getFirstEmergencyName();	
			String emergencyNum = myEmergencyNumberUtil.getFirstEmergencyNum();
			String contact = _name + "\n" + emergencyNum;
			if(!_name.equals("")){
				mNumTextView.setText(contact);
			}else{
				mNumTextView.setText(emergencyNum);
			}
		}
		checkCanAddContacts();
	}
}
