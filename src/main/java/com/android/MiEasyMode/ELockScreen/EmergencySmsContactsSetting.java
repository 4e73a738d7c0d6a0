/*
 * A settings screen for up to five SMS emergency contacts, shown as rows in one list, with a slot
 * for each row. Each slot has a row object in mContactItem and a used flag in contacts. The add
 * button builds an empty row in the first free slot. Tapping a row's contact control records its
 * slot and opens the contact picker, and the result fills that row. onResume saves any typed
 * numbers and then rebuilds the rows from storage. The two bottom menu items return to
 * EmergencySecondSettings, and only the second saves typed numbers first.
 */
package com.android.MiEasyMode.ELockScreen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.R;

@SuppressLint("ParserError") public class EmergencySmsContactsSetting extends BaseActivity implements
		View.OnClickListener, EmergencyContactItem.onContactListClickListner {
	/**
	 * Column that setContact sorts its query results by.
	 */
	private static final String ContactsDISPLAY_NAME = "display_name";
	public static final Uri CONTENT_URI = Uri.parse("content://contacts/people");
	
	public emergencyNumberUtil myEmergencyNumberUtil;    
	private String name , phoneNumber;
	private LinearLayout smsContact;
	private ImageView addContact;
	/**
	 * Request code for the contact picker; onActivityResult acts on resultCode alone, not on this
	 * code.
	 */
	private int GETCONTACT = 100;
	/**
	 * Ids of the two bottom menu items added in onCreateMiOptionsMenu and matched in
	 * onBottomMenuItemClick.
	 */
	private int BOTTOM_MENU_FIRST = 0,BOTTOM_MENU_SECOND=1;
	/**
	 * Row for each slot 0..4, null until intiContactItem builds it; onDestroy nulls every entry.
	 */
	private EmergencyContactItem[] mContactItem ={null,null,null,null,null};
	/**
	 * Slot that a pending picker result fills, or -1 when none; it is kept across recreation
	 * through the saved instance state.
	 */
	int contactId= -1 ;
	/**
	 * contacts[i] is true once slot i has a row, and onResume resets it from storage;
	 * getLastContact hands out the first false slot.
	 */
	private boolean[] contacts= {false,false,false,false,false};
	
	/**
	 * Sets the SMS item to 1 when hasOneSmsContact() reports true, otherwise to 0; it runs before
	 * each return to settings.
	 */
	private void resetSmsSwitchState(){
		if(myEmergencyNumberUtil.hasOneSmsContact()){
			myEmergencyNumberUtil.setSmsItem(1);
		}else{
			myEmergencyNumberUtil.setSmsItem(0);
		}
	}

	@SuppressLint("ParserError")
	private void saveContacts(){
		// Only built rows with non-empty text are saved, under their slot index; an empty row
		// leaves the stored number for that slot untouched.
		for(int i=0;i<5;i++){
			if(mContactItem[i]!= null&&mContactItem[i].mIputNumber != null){
				if(!mContactItem[i].mIputNumber.getText().toString().equals("")){
					AppLog.e("mq", "saveContactsi="+ i);
					AppLog.e("mq", "saveContacts ="+ mContactItem[i].mIputNumber.getText().toString());
					myEmergencyNumberUtil.saveNumbers(i, mContactItem[i].mIputNumber.getText().toString());
					// Clearing the field means a later call, such as the one in onResume, does not
					// save the same text again.
					mContactItem[i].mIputNumber.setText("");
				}
			}
		}
		myEmergencyNumberUtil.printSmsNumber();
	}

	/**
	 * Looks up one Data row by its _ID, for example selection "_id=42", and copies column 1
	 * (number) into phoneNumber and column 2 (display name) into name; when no row matches, both
	 * fields keep their previous values.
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

	public void goBackToSetting(){
		Intent intent = new Intent();
		intent.setClass(this,EmergencySecondSettings.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing EmergencySecondSettings on the stack and
		// drops the activities above it, and finish() then closes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds the row for slot i: showWhat true shows the stored number from getNumbers(i), false
	 * shows an empty edit field. The row is appended to smsContact in call order and its slot is
	 * marked used. It needs smsContact and myEmergencyNumberUtil, which onCreate sets.
	 */
	public void intiContactItem(int i,boolean showWhat) {
		AppLog.e("mq", "*****intiContactItem[i]*showWhat***** = "+showWhat);
		AppLog.e("mq", "*****intiContactItem[i]*mContactItem[i]***** before = "+mContactItem[i]);
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		mContactItem[i] = new EmergencyContactItem(this);
		mContactItem[i].setcontactListner(this);
		mContactItem[i].initContactItem(factory,i,myEmergencyNumberUtil,new EmerRecipientsAdapter(this));
		AppLog.e("mq", "*****intiContactItem[i]*mContactItem[i]***** after = "+mContactItem[i]);
		
		if(showWhat){
			mContactItem[i].showNumber(myEmergencyNumberUtil.getNumbers(i).toString());
		}else{
			mContactItem[i].showEdit();
	
		}
		smsContact.addView(mContactItem[i].mContactItem);
		contacts[i]=true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode) {
		case RESULT_OK:
			
			Bundle dataBundle= data.getExtras();	
			// Key_id carries the Data row id returned by the picker, which setContact resolves
			// into name and number.
			long id = dataBundle.getLong("Key_id");
			AppLog.e("mq", "RESULT_OK =" + dataBundle);
			setContact(id);
			String contacts = name + phoneNumber;
			AppLog.e("mq", "contacts =" + contacts);
			// contactId is the slot recorded by the last onContactClick before the picker was
			// opened. A screen recreated meanwhile has not built that row yet.
			if (mContactItem[contactId] == null) {
				intiContactItem(contactId, false);
			}
			// The values come from setContact, so a failed lookup shows whatever the previous pick
			// left.
			mContactItem[contactId].showNumberFromContacts(name, phoneNumber);
			break;

		default:
			break;
		}
	}

	
	@Override
	protected void onBottomMenuItemClick(int itemId) {
		AppLog.e("mq", "onClick!!");
		
		// Saving comes before resetSmsSwitchState so that the switch state reflects the numbers
		// just stored.
		if(itemId == BOTTOM_MENU_FIRST){
			resetSmsSwitchState();
			goBackToSetting();
		} else if(itemId == BOTTOM_MENU_SECOND){
			saveContacts();
			resetSmsSwitchState();
			goBackToSetting();
		}
	}

	public void onClick(View v) {
		AppLog.e("mq", "!!!Click!!! ");
		if (v == addContact) {
			addContacts();
		}
	}
	
	/**
	 * With slots 0 and 1 used, a new empty row goes into slot 2; the button is then hidden once
	 * all five slots are taken.
	 */
	private void addContacts(){	
		AppLog.e("mq", "!!!addContacts!getLastContact! " +getLastContact());
		if(getLastContact()!= -1){
			intiContactItem(getLastContact(),false);
		}
		checkHideAddButton();
	}
	
	private void checkHideAddButton(){
		if(getLastContact()== -1){
			addContact.setVisibility(View.GONE);
		}else{
			addContact.setVisibility(View.VISIBLE);
		}
	}
	
	// Returns the first free contact slot, or -1 when all five are used.
	private int getLastContact(){
		// The scan runs in order, so gaps are filled first: flags {true,false,true,false,false}
		// return 1.
		for(int i =0;i<5;i++){
				AppLog.e("mq", "onClick-----contacts[i]"+ "i="+i);
				AppLog.e("mq", "onClick-----contacts[i]" +" ="+contacts[i] );
				if(!contacts[i]){
					return i;
				}
		}
		myEmergencyNumberUtil.printSmsNumber();
		return -1;
	}

	public void onContactClick(int contactId_) {
		AppLog.e("mq", "contacts id=" + contactId_);
		// Remembered so that onActivityResult knows which row receives the picked contact.
		contactId = contactId_;
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClassName("com.android.MiEasyMode", 
				"com.android.MiEasyMode.EContacts.ContactSearch");
		
		startActivityForResult(i, GETCONTACT);

	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.e("mq", "*****onCreate****** = ");
		this.setContentLayout(R.layout.lock_emergency_sms_contact);
		this.setTitle(R.string.lock_set_sms);
		this.showBottomMenu(true);
		smsContact = (LinearLayout)this.findViewById(R.id.sms_contacts);
		addContact = (ImageView) this.findViewById(R.id.addContact);
		addContact.setOnClickListener(this);
		myEmergencyNumberUtil = new emergencyNumberUtil(this);
		if (savedInstanceState != null) {
			contactId = savedInstanceState.getInt("contactId", -1);
		}
		// With no stored contact, the screen starts with one empty edit row in slot 0.
		if(!myEmergencyNumberUtil.hasOneSmsContact()){
			intiContactItem(0,false);
		}
	}
	
	@Override
    protected void onOptionMenuItemClick(int itemId) {
		
	}
	@Override
	protected void onCreateMiOptionsMenu() {
		this.addBottomMenuItem(new CommonMenuItem(R.string.lock_choice_chanel,
				R.drawable.common_btn_bottom_cancel_nor, BOTTOM_MENU_FIRST));
		this.addBottomMenuItem(new CommonMenuItem(R.string.lock_finish,
				R.drawable.common_btn_bottom_right_nor, BOTTOM_MENU_SECOND));

	}

	@Override
	protected void onPrepareMiOptionsMenu() {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contactId", contactId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for(int i=0;i<5;i++){
			mContactItem[i] = null;
		}
		myEmergencyNumberUtil = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.e("mq", "*****onResume******  ");
		myEmergencyNumberUtil.printSmsNumber();
		// Saving first stores numbers typed before the screen was left, because removeAllViews
		// below would discard those rows.
		saveContacts();
		// Rows are rebuilt only when a stored contact exists; otherwise the existing rows, such as
		// the empty slot-0 row, stay on screen.
		if(myEmergencyNumberUtil.hasOneSmsContact()){
		smsContact.removeAllViews();
		for(int i =0;i<5;i++){
			// Slots without a stored number become free again for addContacts.
			contacts[i] = myEmergencyNumberUtil.hasContacts(i);
			AppLog.e("mq", "*****[i]******  "+i);
			AppLog.e("mq", "*****contacts[i]******  "+contacts[i]);
			if (contacts[i]) {
				intiContactItem(i, true);
			}
		}
		}
		checkHideAddButton();
	}
}
