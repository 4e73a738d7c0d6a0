/*
 * Shows one contact's name, number and photo, and offers call, SMS, edit and delete actions. It
 * works from a `ContentValues` passed in the "VALUES" extra. `onCreate` takes the contact,
 * raw-contact and data ids from that map and binds the views. Each `onResume` then calls
 * `updataUI`, which reloads the row through `ContactColumn.getupValues`, swaps it into `valuse`
 * (or finishes the screen), and calls `init` to fill the views, attach listeners and load the
 * photo. The photo path runs `getPhotoUri`, which finds the photo row by raw contact id, then
 * `getBigPhoto`, which reads the whole stream and decodes it. Delete, from the options menu,
 * removes the whole contact when `isOneNumber` holds, and only the single data row otherwise.
 */
package com.android.MiEasyMode.EContacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class ContactInfoActivity extends BaseActivity {
	private static final String TAG = "ContactInfoActivity";
	private TextView TV_CONTACT_NAME;
	private TextView TV_CONTACT_NUMBER;
	private Button BUTTON_SEND_SMS;
	private Button BUTTON_OPERATE_DESK;
	private Button BUTTON_CALL;
	private Button callButtonCard2;
	private ImageView BUTTON_EDIT_CONTACT;
	private ImageView IV_PHOTO;
	
	private Context context;
	/**
	 * The current data row. `updataUI` replaces it on every resume, and the edit action sends it
	 * onward.
	 */
	private ContentValues valuse;
	private long contact_id;
	/**
	 * Kept as a string because `getPhotoUri` concatenates it directly into its selection. It is
	 * set once in `onCreate` and not refreshed by `updataUI`.
	 */
	private String raw_contact_id;

	private long data_id;
	private final static int Del_Contact_ID = 1;
	/**
	 * This id is registered in `onCreateMiOptionsMenu` and matched again in
	 * `onOptionMenuItemClick`.
	 */
	private final int OPTION_MENU_DELETE = 0;
	
	private Handler mHandler;


	/**
	 * There are three layouts. A device without multiple SIMs shows one generic call button. A
	 * multi-SIM device with at least two ready SIMs shows both buttons, labelled SIM1 and SIM2. A
	 * multi-SIM device with fewer ready SIMs falls back to the single generic button. Both buttons
	 * must already be bound when this runs.
	 */
	private void updateMultiDialButton() {
		if (!EDialUtils.isMultiSim()) {
			BUTTON_CALL.setVisibility(View.VISIBLE);
			callButtonCard2.setVisibility(View.GONE);
			BUTTON_CALL.setText(getResources().getString(R.string.edial_info_call));
		} else {
			if (EDialUtils.isMultiSim() && (EDialUtils.simReadyCount() >= 2)) {
				BUTTON_CALL.setVisibility(View.VISIBLE);
				callButtonCard2.setVisibility(View.VISIBLE);
				BUTTON_CALL.setText(getResources().getString(R.string.edial_dial_press_sim1));
				callButtonCard2.setText(getResources().getString(R.string.edial_dial_press_sim2));
			} else {
				BUTTON_CALL.setVisibility(View.VISIBLE);
				callButtonCard2.setVisibility(View.GONE);
				BUTTON_CALL.setText(getResources().getString(R.string.edial_info_call));
			}
		}
	}

	
    /**
     * Returns the decoded full-size photo, or null in three cases: there is no photo URI, reading
     * fails with an `IOException`, or decoding runs out of memory.
     */
    public Bitmap getBigPhoto()
    {
    	Bitmap map = null;
        long contactId = valuse.getAsLong(ContactColumn.VALUE_CONTACT_ID);
        AppLog.e(TAG, "getBigPhoto() info contact_id=" + contactId);

        Uri photoUri = getPhotoUri(contactId);
        AppLog.e(TAG, "photo_uri_b="+photoUri);
        
        if (photoUri != null) {
        	AssetFileDescriptor fd;
        	FileInputStream in = null;
			try {
				// Opens the photo read-only, then copies the whole stream into memory in 16 KiB
				// chunks before decoding. The inner finally closes both the stream and the
				// descriptor, even if the copy or the decode throws.
				fd = context.getContentResolver().openAssetFileDescriptor(photoUri,  "r"); 
				byte[] readBuffer = new byte[1024*16]; 
				in = fd.createInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try{
		        	int readLen = -1; 
					while((readLen = in.read(readBuffer))!= -1){ 
					       bos.write(readBuffer, 0, readLen);
					} 
					BitmapFactory.Options opts = new BitmapFactory.Options();
					   // Asks the decoder for purgeable pixel memory, which the platform may
					   // release under memory pressure.
					   opts.inPurgeable = true;
					map = BitmapFactory.decodeByteArray(bos.toByteArray(),0,bos.toByteArray().length,opts);
				}finally{ 
					in.close(); 
					fd.close();
				}
			} catch (OutOfMemoryError e) {
				if(map != null){
					AppLog.e(TAG, "getBigPhoto   OutOfMemoryError map != null");
					map.recycle();
					map = null;
				}
			} catch (IOException e) {
			}
        }
	    
	    if(map != null)
	    {
	    	AppLog.e(TAG, "map != null");
	    }
	    else
	    {
	    	AppLog.e(TAG, "map = null");
	    }
	    
	    return map;
   }
    
    /**
     * Queries the `Data` rows that belong to the `raw_contact_id` field and have the Photo
     * mimetype. It returns the parsed "photo_uri" of the first row, or null when there is no such
     * row or any exception occurs.
     */
    public synchronized Uri getPhotoUri(long contactId) {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = null;
		AppLog.e(TAG, "getPhotoUri----cursor.contactId="+contactId);
		AppLog.e(TAG, "getPhotoUri----cursor.raw_contact_id="+raw_contact_id);
		try {
			cursor = resolver.query( ContactsContract.Data.CONTENT_URI,
				new String[] { "photo_uri", "photo_file_id" },
				ContactsContract.Data.RAW_CONTACT_ID + "=" + raw_contact_id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null,null);
			if(cursor.getCount() <1){
				return null;
			}
			if (cursor.moveToFirst()) {
				AppLog.e(TAG, "getPhotoUri  cursor.getString(0)="+cursor.getString(0));
				AppLog.e(TAG, "getPhotoUri  cursor.getString(1)="+cursor.getString(1));
				
				Uri uri = Uri.parse(cursor.getString(0));
				AppLog.e(TAG, "getPhotoUri  return uri ="+uri);
				return uri;
				
			}
		}catch(Exception e){
			 AppLog.e(TAG, "getPhotoUri  --e-",e);
			 return null;
		} finally {
			AppLog.e(TAG, "getPhotoUri  --finally-");
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
    /**
     * Runs on every `updataUI`, so each resume replaces all listeners and reloads the photo.
     * Spaces are removed from the number before it is shown. A null or empty number leaves the
     * previous text in place.
     */
    public void init(){
    	TV_CONTACT_NAME.setText(valuse.getAsString(ContactColumn.VALUE_NAME));
    	String number = valuse.getAsString(ContactColumn.VALUE_NUMBER);
    	if(number != null && !number.isEmpty()){
    		TV_CONTACT_NUMBER.setText(number.replace(" ", ""));
    	}
    	callButtonCard2.setOnClickListener(new View.OnClickListener() {
    		// This field initializer reads the number once, when the listener is created. The
    		// other buttons read the number at click time.
    		String number = TV_CONTACT_NUMBER.getText().toString();
			@Override
			public void onClick(View v) {
				EDialUtils.dialPress(ContactInfoActivity.this,
						number, 1);
			}
		});
    	BUTTON_CALL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = TV_CONTACT_NUMBER.getText().toString();
				final boolean multi = EDialUtils.isMultiSim();
				// `dual` can only be true on a multi-SIM device. With two ready SIMs the call goes
				// out with slot 0; otherwise -100 is passed.
				final boolean dual = !multi ? false : (EDialUtils.simReadyCount() >= 2);
				if (multi && dual) {
					EDialUtils.dialPress(ContactInfoActivity.this, number, 0);
				} else {
					EDialUtils.dialPress(ContactInfoActivity.this, number, -100);
				}
			}
		});
    	BUTTON_SEND_SMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = TV_CONTACT_NUMBER.getText().toString();
				// The "+86" prefix, spaces and dashes are removed before the number goes into the
				// "esmsto" URI. The name travels separately in the "esms_name" extra.
				number = number.replace("+86","");
				number = number.replace(" ","");
				number = number.replace("-", "");
				
				final Intent intent = new Intent("android.intent.action.SENDTO.ESMS",
						Uri.fromParts("esmsto", number, null));
				intent.putExtra("esms_name", TV_CONTACT_NAME.getText().toString());
				// Any exception from `startActivity`, including when no activity handles this
				// action, is swallowed, so the tap then does nothing.
				try {
					startActivity(intent);
				} catch (SecurityException e) {
				} catch (Exception e) {
				}
			}
		});
    	BUTTON_EDIT_CONTACT.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the current row to the editor. When the user returns, `onResume` reloads
				// the row from the provider.
				Intent intent = new Intent(context, ContactEditor.class);
				intent.setAction(Intent.ACTION_EDIT);
				intent.putExtra("VALUES", valuse);					
				startActivityForResult(intent, ContactColumn.EDITCONTACT);
			}
		});
    	Bitmap bitmap=getBigPhoto();
    	if (bitmap != null) 
    	{
    		IV_PHOTO.setImageBitmap(bitmap);
    		IV_PHOTO.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	}
		else
		{
			IV_PHOTO.setImageResource(R.drawable.edial_detail_head);
			IV_PHOTO.setScaleType(ImageView.ScaleType.CENTER);
		}
    }
	/**
	 * Counts the phone rows of `contact_id` that have a non-empty display name. It returns true
	 * for a count of 0 or 1, and false for more than 1, a null cursor or any exception. For
	 * example, a contact with two numbers gives a count of 2, so the method returns false and
	 * delete removes only this data row.
	 */
	public boolean isOneNumber() {
		Cursor cursor = null;
		// Phone rows of this contact that have a non-empty display name.
		AppLog.e(TAG, "isOneNumber  --contact_id="+contact_id);
		StringBuilder where = new StringBuilder();
		where.append("((");
		where.append("display_name") ;
		where.append(" NOTNULL) AND (");
		where.append("mimetype") ;
		where.append("= '");
		where.append("vnd.android.cursor.item/phone_v2") ;
		where.append("' ) AND (");
		where.append("contact_id") ;
		where.append(" = '");
		where.append(contact_id) ;
		where.append("' ) AND (");
		where.append("display_name") ;
		where.append(" != '' ))");
		final String sortOrder = "sort_key" + " COLLATE LOCALIZED ASC";
		try {
			cursor = getContentResolver().query(Contact.DATA_URI,
				null, where.toString(), null, sortOrder);
			if(cursor == null){
				return false;
			}else{
				int curCount = cursor.getCount();
				AppLog.e(TAG, "isOneNumber  --curCount="+curCount);
				if(curCount > 1){
					return false;
				}else{
					return true;
				}
			}
		} catch(Exception e){
			AppLog.e(TAG, "isOneNumber  --e-",e);
			return false;
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	}
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only logs the result. The refresh after editing comes from `onResume`, which runs when
       // this activity returns to the foreground.
       if (requestCode == ContactColumn.EDITCONTACT) {
           if (resultCode == RESULT_OK) {
        	   AppLog.e(TAG, "info RESULT_OK");						
           } else {
        	   AppLog.e(TAG, "RESULT_CANCELED");		
           }
       }
   }
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.e(TAG, "info onCreate");
        context = this;
        // The "VALUES" extra must hold contact_id and data_id. `getAsLong` returns a `Long`, and a
        // missing key would fail when unboxed into the long fields.
        valuse = (ContentValues)this.getIntent().getExtras().get("VALUES");
        AppLog.e(TAG, "--lll--onCreate---valuse="+valuse);
        contact_id  = valuse.getAsLong(ContactColumn.VALUE_CONTACT_ID);
        AppLog.e(TAG, "onCreate---contact_id="+contact_id);
        
        raw_contact_id  = valuse.getAsString(ContactColumn.VALUE_RAW_CONTACT_ID);
        AppLog.e(TAG, "onCreate---raw_contact_id="+raw_contact_id);
        
        data_id  = valuse.getAsLong(ContactColumn.VALUE_DATA_ID);
        setContentLayout(R.layout.contacts_act_contact);
		TV_CONTACT_NAME = (TextView)getContentLayout().findViewById(R.id.text_contact_name);
		TV_CONTACT_NUMBER = (TextView)getContentLayout().findViewById(R.id.text_contact_number);
		BUTTON_SEND_SMS = (Button)getContentLayout().findViewById(R.id.btn_send_sms);
		BUTTON_CALL = (Button)getContentLayout().findViewById(R.id.btn_call);
		callButtonCard2 = (Button) getContentLayout().findViewById(R.id.btn_call_card2);
		BUTTON_EDIT_CONTACT = (ImageView)getContentLayout().findViewById(R.id.btn_edit_contact);
		IV_PHOTO = (ImageView)getContentLayout().findViewById(R.id.img_contact_face);
		// Placed after the views are found, because it sets visibility and text on both call
		// buttons.
		updateMultiDialButton();
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenWidth = dm.widthPixels; 
		int screenHeight = dm.heightPixels; 
		IV_PHOTO = (ImageView)getContentLayout().findViewById(R.id.img_contact_face);
    }
   @Override
    protected void onOptionMenuItemClick(int id) {
	   // Once the user confirms, the delete goes through the provider: either the whole contact by
	   // `contact_id`, or just the data row by `data_id`, depending on `isOneNumber`. The screen
	   // then finishes either way.
	   if(id == OPTION_MENU_DELETE){
			new CommonDialog.Builder(context)
			.setTitle(R.string.contacts_notice_title)
			.setMessage(R.string.contacts_del_message_no_name)
			.setNegativeButton((String) getText(R.string.contacts_cancel), null)
			.setPositiveButton((String) getText(R.string.contacts_ok), new DialogInterface.OnClickListener() {
							
					@Override
					public void onClick(DialogInterface dialog, int which) {
							if(isOneNumber()){
								Uri url = ContentUris.withAppendedId(
			        					ContactsContract.Contacts.CONTENT_URI, contact_id);  
								getContentResolver().delete(url,null,null);
							}else{
								Uri url = ContentUris.withAppendedId(
			        					Contact.DATA_URI, data_id);  
								getContentResolver().delete(url,null,null);
							}
							ContactInfoActivity.this.finish();
					}
			}).show();
		}
    }

   @Override
    protected void onPause() {
        super.onPause();
        AppLog.e(TAG, "info onPause");
    }

   @Override
    protected void onBottomMenuItemClick(int index) {
    }

   @Override
    protected void onPrepareMiOptionsMenu() {
    }

   @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.e(TAG, "info onDestroy");
    }

   @Override
    protected void onResume() {
        super.onResume();
        AppLog.e(TAG, "info onResume");
        AppLog.e(TAG, "onResume---raw_contact_id="+raw_contact_id);
        // Refreshing here means changes made in the editor, or elsewhere, appear whenever the
        // screen comes back.
        updataUI();
    }
   @Override
    protected void onCreateMiOptionsMenu() {
   	addOptionMenuItem(new CommonMenuItem(R.string.contacts_menu_delete,OPTION_MENU_DELETE));
   	}
 	/**
 	 * `getAsString` turns the stored Long ids into strings for the SQL selection in `getupValues`.
 	 * `finish()` does not return from this method, so `init()` runs in both branches; when the
 	 * lookup yields null, it runs with the previous `valuse`.
 	 */
 	public void updataUI() {
		AppLog.e(TAG, "info updataUI");
 		String contactId = valuse.getAsString(ContactColumn.VALUE_CONTACT_ID);
 		String rawContactId = valuse.getAsString(ContactColumn.VALUE_RAW_CONTACT_ID);
 		
 		String dataId=valuse.getAsString(ContactColumn.VALUE_DATA_ID);
 	
 		ContentValues values = ContactColumn.getupValues(context, contactId, rawContactId,dataId);
		AppLog.e(TAG, "--lll--updataUI---values"+values);
 		if(values == null){
 			AppLog.e(TAG, "info -- no -- contact");
 			this.finish();
 		}else{
 			valuse = values;
 		}
 		init();
 	}
		
}
