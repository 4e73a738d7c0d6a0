/*
 * Wraps one inflated emergency contact row that shows either a stored number or an edit field; the
 * View subclass is only a holder, and the visible view is mContactItem. initContactItem must run
 * first: it inflates the layout, stores the row index, the shared number store and adapter, and
 * wires the buttons. The contact button hands the row index to the listener, and delete clears
 * that index's stored number through saveNumbers and switches to the edit field.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

public class EmergencyContactItem extends View implements View.OnClickListener {

	 public LinearLayout mNumberList;
	 public LinearLayout mEditList;
	 EmergencyRecipientsEditor mIputNumber;
	 ImageView mContactButton;
	 ImageView mDeleteButton;
	 TextView mTextNumber;
	 public View mContactItem;

	 /**
	  * Row index passed to saveNumbers when clearing and to the listener's onContactClick.
	  */
	 int itemNumber;

	 EmerRecipientsAdapter recipientsAdapter;

	 /**
	  * Must be set through setcontactListner before the contact button is tapped, because onClick
	  * calls it without a null check.
	  */
	 private onContactListClickListner contactListner;

	 public interface onContactListClickListner {
		 public void onContactClick(int itemNumber);
	 }

	 public emergencyNumberUtil myEmergencyNumberUtil;

	 public EmergencyContactItem(Context context) {
		super(context);
	 }

	 /**
	  * Inflates with a null parent, so the caller has to add mContactItem to its own layout.
	  */
	 public void initContactItem(LayoutInflater layoutInflater, int i,
				emergencyNumberUtil numberUtil,
				EmerRecipientsAdapter adapter) {
		mContactItem = layoutInflater.inflate(R.layout.lock_emergency_item,
					null, false);
		itemNumber = i;
		myEmergencyNumberUtil = numberUtil;
		recipientsAdapter = adapter;
		// Runs after the fields are assigned because initRecipientsEditor hands recipientsAdapter
		// to the editor.
		initView();
	}

	 private void initView() {
		AppLog.e("mq", "*****loadView****** = ");
		mNumberList = (LinearLayout) mContactItem
					.findViewById(R.id.setContactsLinearLayout);
		mEditList = (LinearLayout) mContactItem.findViewById(R.id.setNumEdit);
		mTextNumber = (TextView) mContactItem.findViewById(R.id.contacts_num);
		mDeleteButton = (ImageView) mContactItem
					.findViewById(R.id.delete_contact);
		mDeleteButton.setOnClickListener(this);
		mContactButton = (ImageView) mContactItem
					.findViewById(R.id.contacts_button);
		mContactButton.setOnClickListener(this);
		initRecipientsEditor();
	}

	 public void setcontactListner(onContactListClickListner listener) {
		contactListner = listener;
	}

	 /**
	  * Displays a contact without saving it; e.g. "Bob" and "42" give "Bob\n(42)", and an empty
	  * name gives "42".
	  */
	 public void showNumberFromContacts(String name, String contact) {
		AppLog.e("mq",
					"getFirstEmergencyNum ="
							+ myEmergencyNumberUtil.getFirstEmergencyNum());
		String number = name + "\n" + "(" + contact + ")";
		if (name.equals("") || name == null) {
			number = contact;
		}
		if ((!contact.equals("")) && (contact != null)) {
			AppLog.e("mq", "****contact**** =" + number);
			mIputNumber.setText(number);
			showNumber(number);
		}
	}

	 /**
	  * INVISIBLE rather than GONE keeps the edit row's space, so the two rows swap without the
	  * layout shifting.
	  */
	 public void showNumber(String number) {
		AppLog.e("mq", "!!!showEdit!!! ");
		mNumberList.setVisibility(VISIBLE);
		mTextNumber.setText(number);
		mEditList.setVisibility(INVISIBLE);
	}

	 public void showEdit() {
		AppLog.e("mq", "!!!clearContacts!!! ");
		mNumberList.setVisibility(INVISIBLE);
		// The input is emptied and focused so the user can type a new number at once.
		mIputNumber.setText("");
		mIputNumber.requestFocus();
		mEditList.setVisibility(VISIBLE);
	}

	 private void clearContacts() {
		AppLog.e("mq", "!!!clearContacts!!! ");
		// Clears the stored number for this row's index before switching the row to the edit
		// field.
		myEmergencyNumberUtil.saveNumbers(itemNumber, "");
		showEdit();
	}

	 @Override
	 public void onClick(View v) {
		AppLog.e("mq", "onClick() View ?= " + v);
		if (v == mContactButton) {
			contactListner.onContactClick(itemNumber);
		} else if (v == mDeleteButton) {
			clearContacts();
		}

	}

	 public boolean isRecipientsEditorVisible() {
		return (null != mIputNumber)
					&& (View.VISIBLE == mIputNumber.getVisibility());
	}

	 private void initRecipientsEditor() {
		if (!isRecipientsEditorVisible()) {

			mIputNumber = (EmergencyRecipientsEditor) mContactItem
						.findViewById(R.id.input_num);
			mIputNumber.setVisibility(View.VISIBLE);
			AppLog.e("EmergencyRecipientsEditor", "****mRecipientsEditor**** ="
						+ mIputNumber);
			AppLog.e("EmergencyRecipientsEditor", "****recipientsAdapter**** ="
						+ recipientsAdapter);
			// The adapter is supplied by the caller, so several rows can share one instance.
			mIputNumber.setAdapter(recipientsAdapter);
			mIputNumber
						.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
			mIputNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				 @Override
				 public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
					AppLog.e("EmergencyRecipientsEditor",
								"****onItemClick****id= " + id);
					String contact = mIputNumber.getContact();
					// A picked entry looks like "name <number>"; keep only the number
					int start = contact.indexOf("<");
					int end = contact.indexOf(">");
					if ((start >= 0) && (end >= 0)) {
						String number = contact.substring(start + 1, end);
						AppLog.e("EmergencyRecipientsEditor", " number = "
									+ number);
						mIputNumber.setText(number);
					} else {
						mIputNumber.setText(contact);
					}
				}
			});
		}
	}

}
