/*
 * Lets the user set the first emergency contact number by typing it, picking it from a contact
 * search screen, or deleting it, and stores it through emergencyNumberUtil. onResume shows the
 * stored name and number, and a contact pick goes through onActivityResult, setContact and
 * showNumber, which saves the pick. The second bottom item saves typed text, and both bottom items
 * return to EmergencySecondSettings. After every change, resetCallSwitchState sets the call item
 * from isThreeCalls, and checkCanAddContacts shows or hides the picker button and the input.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.R;

public class EmergencyCallContactSetting extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request code for the contact picker; onActivityResult switches only on resultCode and never
	 * checks it.
	 */
	private int GETCONTACT = 100;
	private ImageView contactsbutton;
	private ImageView deleteContact;
	private TextView mNumTextView;

	private static final String ContactsID = "_id";
	private static final String ContactsDISPLAY_NAME = "display_name";
	private static final String ContactsHAS_PHONE_NUMBER = "has_phone_number";
	private static final String ContactsPHOTO_ID = "photo_id";
	public static final Uri CONTENT_URI = Uri
			.parse("content://contacts/people");

	/**
	 * Filled by setContact from the picked data row and read right after in onActivityResult; if
	 * the query finds no row they keep the previous pick's values.
	 */
	private String phoneNumber;
	private String name;

	/**
	 * Ids given to the two CommonMenuItem entries and compared in onBottomMenuItemClick.
	 */
	private int BOTTOM_MENU_FIRST = 0;
	private int BOTTOM_MENU_SECOND = 1;
	private EmergencyRecipientsEditor mInputNumText;
	EmerRecipientsAdapter recipientsAdapter;

	public emergencyNumberUtil myEmergencyNumberUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.lock_emergency_call_contact);
		setTitle(R.string.lock_set_call);
		showBottomMenu(true);
		contactsbutton = (ImageView) findViewById(R.id.contacts_button);
		contactsbutton.setOnClickListener(this);
		deleteContact = (ImageView) findViewById(R.id.delete_contact);
		deleteContact.setOnClickListener(this);
		mNumTextView = (TextView) findViewById(R.id.contacts_num);
		// The editor must exist before onResume, whose checkCanAddContacts call changes
		// mInputNumText's visibility.
		initRecipientsEditor();
		// Created last in onCreate; every later callback reads and writes the stored numbers
		// through it.
		myEmergencyNumberUtil = new emergencyNumberUtil(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		AppLog.e("mq",
				"onResume=-----_getFirstEmergencyNum ="
						+ myEmergencyNumberUtil.getFirstEmergencyNum());
		AppLog.e("mq",
				"onResume-----getSecEmergencyNum ="
						+ myEmergencyNumberUtil.getSecEmergencyNum());
		String name;
		String contact;
		// With no stored number, the delete button and the text are hidden; otherwise the text is
		// "name\n(number)", or the number alone when the name is empty, e.g. "Ann" and "123" give
		// "Ann\n(123)".
		if ((myEmergencyNumberUtil.getFirstEmergencyNum() == null)
				|| (myEmergencyNumberUtil.getFirstEmergencyNum().equals(""))) {
			AppLog.e("mq", "onResume-----INVISIBLE =");
			deleteContact.setVisibility(View.GONE);
			mNumTextView.setVisibility(View.GONE);
		} else {
			name = myEmergencyNumberUtil.getFirstEmergencyName();
			contact = myEmergencyNumberUtil.getFirstEmergencyNum();
			String number = name + "\n" + "(" + contact + ")";
			if (!name.equals("")) {
				mNumTextView.setVisibility(View.VISIBLE);
				mNumTextView.setText(number);
			} else {
				mNumTextView.setVisibility(View.VISIBLE);
				mNumTextView.setText(contact);
			}

		}
		// Runs after the display so the input and picker button match the isThreeCalls state.
		checkCanAddContacts();
	}

	@Override
	protected void onCreateMiOptionsMenu() {

		addBottomMenuItem(new CommonMenuItem(R.string.lock_choice_chanel,
				R.drawable.common_btn_bottom_cancel_nor, BOTTOM_MENU_FIRST));
		addBottomMenuItem(new CommonMenuItem(R.string.lock_finish,
				R.drawable.common_btn_bottom_right_nor, BOTTOM_MENU_SECOND));

	}

	@Override
	protected void onPrepareMiOptionsMenu() {
	}

	@Override
	protected void onOptionMenuItemClick(int id) {
	}

	@Override
	protected void onBottomMenuItemClick(int id) {
		String temptNum;
		String firstNum;
		AppLog.e("mq", "onClick!!");
		// Read before either branch calls setText(""), which would empty it.
		temptNum = mInputNumText.getText().toString();
		firstNum = myEmergencyNumberUtil.getFirstEmergencyNum();
		AppLog.e("mq", "onClick-----temptNum =" + temptNum);
		AppLog.e("mq", "onClick-----firstNum =" + firstNum);
		// The first item discards the typed text without saving.
		if (id == BOTTOM_MENU_FIRST) {
			mInputNumText.setText("");
			resetCallSwitchState();
			goBackToSetting();
		} else if (id == BOTTOM_MENU_SECOND) {

			mInputNumText.setText("");
			// Saves only non-empty text that isPhoneNumberExist does not find, and only when no
			// first number is stored yet; the name is saved empty, so onResume later shows the
			// number alone.
			if ((temptNum != null) && !temptNum.equals("")) {
				if (!myEmergencyNumberUtil.isPhoneNumberExist(temptNum)) {

					if ((firstNum == null) || firstNum.equals("")) {

						myEmergencyNumberUtil.saveFirstEmergencyName("");
						myEmergencyNumberUtil.saveFirstEmergencyNum(temptNum);
					}
				}
			}
			// Runs whether or not anything was saved.
			resetCallSwitchState();
			goBackToSetting();
		}
		// Still runs after finish() was requested, because the views exist until the activity is
		// destroyed.
		checkCanAddContacts();
	}

	/**
	 * Sets call item 1 when isThreeCalls reports true and 0 otherwise; called after each change to
	 * the stored number.
	 */
	private void resetCallSwitchState() {
		if (myEmergencyNumberUtil.isThreeCalls()) {
			myEmergencyNumberUtil.setCallItem(1);
		} else {
			myEmergencyNumberUtil
					.setCallItem(0);
		}
	}

	/**
	 * Returns to the second settings screen below (a fresh one if there is none) and finishes this
	 * one, so going back does not return here.
	 */
	public void goBackToSetting() {
		Intent intent = new Intent();
		intent.setClass(this, EmergencySecondSettings.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		String firstNum;
		AppLog.e("mq", "onClick!!");
		// temptNum and firstNum are only logged in this method.
		String temptNum = mInputNumText.getText().toString();
		firstNum = myEmergencyNumberUtil.getFirstEmergencyNum();
		AppLog.e("mq", "onClick-----temptNum =" + temptNum);
		AppLog.e("mq", "onClick-----firstNum =" + firstNum);
		if (v == contactsbutton) {
			Intent intent;
			AppLog.e("mq", "startActivityForResult =");
			// Starts the app's ContactSearch screen by explicit class name; its reply arrives in
			// onActivityResult.
			intent = new Intent(Intent.ACTION_PICK);
			intent.setClassName("com.android.MiEasyMode",
					"com.android.MiEasyMode.EContacts.ContactSearch");
			startActivityForResult(intent, GETCONTACT);
		} else if (v == deleteContact) {
			mNumTextView.setText("");
			// Only the number is cleared; the stored name stays, but onResume checks the number
			// first, so the name is not shown.
			myEmergencyNumberUtil.saveFirstEmergencyNum("");
			resetCallSwitchState();
			deleteContact.setVisibility(View.GONE);
			mNumTextView.setVisibility(View.GONE);
		}
		checkCanAddContacts();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK: {
			// Expects an extras bundle with the picked row id under "Key_id"; Bundle.getLong gives
			// 0 when the key is absent.
			Bundle bundle = data.getExtras();
			long dataId = bundle.getLong("Key_id");
			AppLog.e("mq", "RESULT_OK =" + bundle);
			// setContact fills name and phoneNumber synchronously, so showNumber can use them on
			// the next line.
			setContact(dataId);
			String contacts = name + phoneNumber;
			AppLog.e("mq", "contacts =" + contacts);
			showNumber(name, phoneNumber);
			checkCanAddContacts();
			break;
		}
		default:
			break;
		}
	}

	private void setContact(long dataId) {
		AppLog.e("mq", "setContact Dataid =" + dataId);
		// Column 1 is data1, which holds the number for phone rows, and column 2 is the display
		// name; getString below reads them by these positions.
		String[] phoneNumberProjection = { "_id", "data1",
				"display_name" };

		// Built by concatenating a long, so only digits and a sign reach the selection.
		String selection = "_id" + "=" + dataId;

		ContentResolver resolver = getContentResolver();
		Cursor phoneNumberCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
				phoneNumberProjection, selection, null,
				"display_name COLLATE LOCALIZED ASC");
		// The cursor is closed on both branches; with no row, the fields are left unchanged.
		if (phoneNumberCursor.getCount() >= 1) {
			try {
				if (phoneNumberCursor.moveToFirst()) {
					phoneNumber = phoneNumberCursor.getString(1);
					name = phoneNumberCursor.getString(2);
				}
			} finally {
				phoneNumberCursor.close();
			}
			AppLog.e("mq", "phoneNumber =" + phoneNumber);
			AppLog.e("mq", "name =" + name);
		} else {
			phoneNumberCursor.close();
		}
	}

	/**
	 * With isThreeCalls true, the picker button and the input are hidden so no number can be
	 * added.
	 */
	private void checkCanAddContacts() {
		if (myEmergencyNumberUtil.isThreeCalls()) {

			contactsbutton.setVisibility(View.GONE);
			mInputNumText.setVisibility(View.GONE);

		} else {
			contactsbutton.setVisibility(View.VISIBLE);
			mInputNumText.setVisibility(View.VISIBLE);
		}
	}

	private void showNumber(String name, String contact) {
		AppLog.e("mq",
				"getFirstEmergencyNum ="
						+ myEmergencyNumberUtil.getFirstEmergencyNum());
		// Only acts when no first number is stored, so a pick made while a number is already set
		// changes nothing.
		if ((myEmergencyNumberUtil.getFirstEmergencyNum() == null)
				|| (myEmergencyNumberUtil.getFirstEmergencyNum().equals(""))) {
			String number = name + "\n" + "(" + contact + ")";
			// A null or empty name shows the number alone, e.g. null and "555" give "555".
			if (name == null || name.equals("")) {
				number = contact;
			}
			if ((contact != null) && (!contact.equals(""))) {

				AppLog.e("mq", "****contact**** =" + number);
				mNumTextView.setText(number);
				mNumTextView.setVisibility(View.VISIBLE);

				deleteContact.setVisibility(View.VISIBLE);
				// Persisting here is what makes the pick survive; onResume later reads these
				// values back.
				myEmergencyNumberUtil.saveFirstEmergencyName(name);
				myEmergencyNumberUtil.saveFirstEmergencyNum(contact);
			}
		}
	}

	private boolean isRecipientsEditorVisible() {
		// The null check covers the first call, made from onCreate before mInputNumText is
		// assigned.
		return (null != mInputNumText)
				&& (View.VISIBLE == mInputNumText.getVisibility());
	}

	private void initRecipientsEditor() {
		if (!isRecipientsEditorVisible()) {

			mInputNumText = (EmergencyRecipientsEditor) findViewById(R.id.input_num);
			mInputNumText.setVisibility(View.VISIBLE);
			AppLog.e("EmergencyRecipientsEditor", "****RecipientsEditor**** ="
					+ mInputNumText);
			mInputNumText.setAdapter(new EmerRecipientsAdapter(this));
			// EmergencyRecipientsEditor overrides setTokenizer to keep its own tokenizer, so this
			// CommaTokenizer is not used.
			mInputNumText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			mInputNumText
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String contact;
							AppLog.e("EmergencyRecipientsEditor",
									"****onItemClick****id= " + id);

							// getContact returns the text last passed to the editor tokenizer's
							// terminateToken, i.e. the entry just completed.
							contact = mInputNumText.getContact();
							AppLog.e("EmergencyRecipientsEditor",
									"****contact****id= " + contact);
							// A picked entry looks like "name <number>"; keep only the number
							int start = contact.indexOf("<");
							int end = contact.indexOf(">");
							// Example: "Ann <123>" gives start 4 and end 8, so substring(5, 8) is
							// "123"; without both brackets the whole entry is kept.
							if ((start >= 0) && (end >= 0)) {
								String number = contact.substring(start + 1, end);
								AppLog.e("EmergencyRecipientsEditor",
										" number = " + number);
								mInputNumText.setText(number);
							} else {
								mInputNumText.setText(contact);
							}
						}
					});
		}
	}
}
