/*
 * Shows one call-log entry: the name from the launching intent (or the number when that is empty),
 * the locator text and the contact's large photo, with buttons to call, text or save the number.
 * onCreate reads the extras, normalizes the number with EDialUtils.repleaceStr and wires every
 * button to one shared listener. onResume then looks the number up in the contacts provider to
 * refresh the name, the save button's visibility and the photo. The photo path runs
 * updateContactsPhoto, getBigPhoto, getPhotoUri, with contactId as shared state.
 */
package com.android.MiEasyMode.EDial;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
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

/**
 * 
 * Call log details Activity
 *
 */
public class CalllogInfoActivity extends BaseActivity {

    private static String TAG = "CalllogInfo";

    private static BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
    private ImageView photo;
    private TextView show_calllogName;
    private TextView show_numLocator;
    private Button save_contacts;
    private Button send_sms;
    private Button callButton; // 拨打电话卡1 按钮
    private Button callButtonCard2; // 拨打电话卡2 按钮
    
    //记录联系人名称信息
    private String calllog_name = "";
    private String calllog_num = "";
    
    private boolean isSaveContacts = false;

    /**
     * Set by updateContactsPhoto from the PhoneLookup match and passed to getBigPhoto.
     */
    private long contactId = 0;

    private CommonDialog mDeleteDialog = null;

    private LinearLayout mliLayoutMenu;
    private static final int PHONELOOKUP_QUERY = 0;
    private AsyncQueryHandler mQueryHandler;

    /**
     * 获得联系人名称信息
     * @param number
     * @return
     */
    private String queryContactName(String number){
        Uri contactUri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c =  getContentResolver().query(contactUri, CalllogActivity.PHONES_PROJECTION,
                null, null, "number");
        // On a match the display name replaces the number and the save button is hidden, because
        // the number already belongs to a contact. With no match the number itself is returned, so
        // the caller still has text to show. save_contacts must already be bound, which onCreate
        // does before onResume calls this.
        if (c.moveToFirst()){
            number = c.getString(c.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
            save_contacts.setVisibility(View.GONE);
        }else{
            save_contacts.setVisibility(View.VISIBLE);
        }
        c.close();
        return number;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.edial_calllog_detail);

        Bundle extras = getIntent().getExtras();
        calllog_name = extras.getString("calllog_name");
        calllog_num = extras.getString("calllog_num");
        String calllog_Locator = extras.getString("calllog_locator");

        final CalllogSource dba = new CalllogSource();
        
        // The normalized value is stored back, so the lookup, dialing, SMS, save and delete
        // actions all use it.
        calllog_num = EDialUtils.repleaceStr(calllog_num);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        photo = (ImageView) getContentLayout().findViewById(R.id.img_contact_face);

        show_calllogName = (TextView) getContentLayout().findViewById(R.id.calllog_name);
        // A null or blank name falls back to showing the number.
        if(!TextUtils.isEmpty(calllog_name)){
        	show_calllogName.setText(calllog_name);
        }else{
        	show_calllogName.setText(calllog_num);
        }
        
        show_numLocator = (TextView) getContentLayout().findViewById(R.id.calllog_locator);
        
        save_contacts = (Button) getContentLayout().findViewById(R.id.btn_save_contacts);
        send_sms = (Button) getContentLayout().findViewById(R.id.btn_send_sms);
        callButton = (Button) getContentLayout().findViewById(R.id.btn_call);
        callButtonCard2 = (Button) getContentLayout().findViewById(R.id.btn_call_card2);

        save_contacts.setOnClickListener(listener);
        send_sms.setOnClickListener(listener);
        callButton.setOnClickListener(listener);
        callButtonCard2.setOnClickListener(listener);

        show_numLocator.setText(calllog_Locator);
        // Runs only here, so the button layout reflects the SIM state at the time the screen is
        // created.
        updateMultiDialButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.d(TAG, "CalllogInfoActivity onResume ");
        
        // The name is looked up again on each resume when it is null or non-empty, so a contact
        // rename shows up. An empty name keeps the number that onCreate displayed.
        if(calllog_name == null || !TextUtils.isEmpty(calllog_name)){
            AppLog.d(TAG, "CalllogInfoActivity onResume  !TextUtils.isEmpty(calllog_name)");
            //查找该号码的联系人信息
            calllog_name = queryContactName(calllog_num);
            //更新显示信息
            show_calllogName.setText(calllog_name);
        }
        
        AppLog.d(TAG, "CalllogInfoActivity onResume  calllog_num=" + calllog_num);
        //更新显示头像信息
        updateContactsPhoto(EDialUtils.repleaceStr(calllog_num));
    }

    @Override
    protected void onCreateMiOptionsMenu() {        
        // Added at position 0, which onOptionMenuItemClick maps to the delete confirmation.
        addOptionMenuItem(new CommonMenuItem(R.string.edial_callloginfo_menu_settings, 0));      
    }

    @Override
    protected void onPrepareMiOptionsMenu() {
		
    }
    
    
    protected void onOptionMenuItemClick(int position) {
        // 根据菜单项的位置来判断用户选择的是哪个菜单项
        switch (position) {       
            //删除通话记录项
            case 0:
                // Kept in a field so onStop can dismiss it. The positive button deletes, and
                // cancel only closes the dialog.
                mDeleteDialog =
                        new CommonDialog.Builder(CalllogInfoActivity.this)
                                .setTitle(R.string.edial_delete_calllog_title)
                                .setMessage(getString(R.string.edial_delete_calllog_message))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.yes, new DeleteClickListener()).show();
                break;
            default:
                break;
        }
    }
    
    private class DeleteClickListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int whichButton) {
            AppLog.d(TAG, "onClick  DeleteClickListener");
            //点击Yes按钮，删除该号码的通话记录并关闭页面
            EDialUtils.deleteCallogItem(getApplicationContext(),calllog_num);
            // The entry is gone after the delete, so the screen closes instead of showing its old
            // details.
            finish();
        }       
    }


    private OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // One listener serves all four buttons, and the clicked view's id picks the action.
            switch (view.getId()) {
                case R.id.btn_send_sms: // 发送短信
                	EDialUtils.sendSMS(CalllogInfoActivity.this,
                            calllog_num);
                    break;

                case R.id.btn_call: // 拨打电话(卡1 或 单卡)
                    // Slot 0 is passed only on a multi-SIM device with at least two ready cards,
                    // the same test that updateMultiDialButton uses. Otherwise -100 is passed and
                    // EDialUtils.dialPress handles it.
                    if(EDialUtils.isMultiSim() && (!EDialUtils.isMultiSim() || EDialUtils.simReadyCount() >= 2)){
                        //多卡并且两个都可以使用
                        EDialUtils.dialPress(CalllogInfoActivity.this, calllog_num, 0);
                    }else{
                        EDialUtils.dialPress(CalllogInfoActivity.this, calllog_num, -100);
                    }
                    break;
                case R.id.btn_call_card2: // 拨打电话(卡2)
                    // This button is visible only in the two-card layout, so slot 1 is passed
                    // directly.
                    EDialUtils.dialPress(CalllogInfoActivity.this, calllog_num, 1);
                    break;
                case R.id.btn_save_contacts: // 保存联系人
                    EDialUtils.saveContact(CalllogInfoActivity.this, calllog_num);
                    break;
            }
        }
    };

        
    //实时更新联系人头像信息
    private void updateContactsPhoto(String phoneNumber) {
    	
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        
        // All columns are requested, but only _ID and the row count are used.
        Cursor cursor = getContentResolver().query(lookupUri, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // If no row matches, contactId keeps its earlier value, which is 0 before any
                // match.
                contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
            }

            // The same visibility rule as queryContactName, applied again on every resume.
            if(cursor.getCount() > 0){
                save_contacts.setVisibility(View.GONE);
            }else{
                save_contacts.setVisibility(View.VISIBLE);
            }
            cursor.close();
        }
        
        //通过联系人Id获取大图头像信息
        Bitmap photo_b = getBigPhoto(contactId);
        // CENTER_CROP fills the view with the photo. Without a photo, CENTER leaves the layout's
        // default image unscaled.
        if(photo_b != null){
            photo.setImageBitmap(photo_b);
            photo.setScaleType(ScaleType.CENTER_CROP);
        
        } else {
            //获取不到头像时，居中显示默认图
            photo.setScaleType(ScaleType.CENTER);
        }
    }

    //更新双卡双待按钮显示
    private void updateMultiDialButton(){
        // Both isMultiSim calls must return true to enter this branch, so the test reduces to a
        // multi-SIM device with at least two ready cards. Example: a dual-SIM phone with one card
        // ready gives a count of 1, so it shows the single generic call button and hides card 2.
        if(EDialUtils.isMultiSim() && (!EDialUtils.isMultiSim() || EDialUtils.simReadyCount() >= 2)){
            callButton.setVisibility(View.VISIBLE);
            callButtonCard2.setVisibility(View.VISIBLE);
            callButton.setText(this.getResources().getString(R.string.edial_dial_press_sim1));
            callButtonCard2.setText(this.getResources().getString(R.string.edial_dial_press_sim2));
        }else{
            callButton.setVisibility(View.VISIBLE);
            callButtonCard2.setVisibility(View.GONE);
            callButton.setText(this.getResources().getString(R.string.edial_info_call));
        }
        
    }
    
    
    /**
     * 获取大图头像信息
     * 
     * @param contact_id
     *            联系人id
     * @return 大头像， 获取不到时返回null
     */
	public Bitmap getBigPhoto(long contact_id) {
		// Stays null, and is returned as null, when there is no photo row, the file cannot be read
		// or decoding runs out of memory; the caller then shows the default image.
		Bitmap map = null;
		
		AppLog.e(TAG, "getBigPhoto() info contact_id=" + contact_id);
		
    	Uri photo_uri_b = getPhotoUri(contact_id);
    	
    	AppLog.e(TAG, "photo_uri_b=" + photo_uri_b);
    	if(null != photo_uri_b){
    		try {
    		    AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(photo_uri_b, "r");
    		    // The file is copied in 16384-byte chunks into memory because decodeByteArray
    		    // needs the whole image as one array.
    		    byte[] buf = new byte[0x4000];
    		    int readLen = 0;
    		    FileInputStream fi = fd.createInputStream();
    		    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    		    try {
    		        while ((readLen = fi.read(buf)) != -1) {
    		            bao.write(buf, 0, readLen);
    		        }
    		        BitmapFactory.Options opt = new BitmapFactory.Options();
    		        // Requests a purgeable bitmap so its pixel memory may be reclaimed under
    		        // pressure; newer Android releases ignore this flag.
    		        opt.inPurgeable = true;
    		        map = BitmapFactory.decodeByteArray(bao.toByteArray(), 0, bao.toByteArray().length, opt);
    		        
    		    } finally {
    		        // Both streams are closed even when reading or decoding throws.
    		        fi.close();
    		        fd.close();
    		    }
    		} catch (OutOfMemoryError e) {
    			 // An OutOfMemoryError is absorbed and the method returns null instead of
    			 // crashing, and any bitmap already decoded is recycled first.
    			 if (map != null) {
    				 AppLog.e(TAG, "getBigPhoto   OutOfMemoryError map != null");
    			        map.recycle();
    			        map = null;
    			 }
    		        
    		    } catch (IOException e) {
    		       
    		    }	
    	}
    	
    	if(map != null){
    		AppLog.e(TAG, "map != null");
    	}else{
    		AppLog.e(TAG, "map = null");
    	}
    	return map;
    }

	/**
	 * Column 0, photo_uri, becomes the returned URI, and column 1 is only logged.
	 */
	private static final String[] PHOTO_FILE_ID_PROJECTION = new String[] {
		"photo_uri", "photo_file_id"
	};

    //得到大图头像所对应的uri
    public synchronized Uri getPhotoUri(long contact_id) {
    	// The method is synchronized on the activity, so concurrent callers query one at a time.
    	Cursor cursor = null;
    	try {
    	    ContentResolver cr = getContentResolver();
    	    AppLog.e(TAG, "getPhotoUri----cursor.contact_id=" + contact_id);
    	    // Selects only the photo-type data row for this contact. Column 0 is photo_uri.
    	    cursor = cr.query(
    	    		Data.CONTENT_URI,
    	    		PHOTO_FILE_ID_PROJECTION,
    	    		ContactsContract.Data.CONTACT_ID + "=? AND "
    	                                + ContactsContract.Data.MIMETYPE + "='"
    	                                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
    	                                + "'", new String[] { String.valueOf(contact_id) },
    	                        null);
    	    
    	    // No photo row means the contact has no photo, and null tells getBigPhoto to skip the
    	    // file read.
    	    if (cursor.getCount() < 1) {	        
    	    	 return null;
    	    }
    	    if (cursor.moveToFirst()) {
    	    	AppLog.e(TAG, "getPhotoUri  cursor.getString(0)=" + cursor.getString(0));
    	    	AppLog.e(TAG, "getPhotoUri  cursor.getString(1)=" + cursor.getString(1));
    	        Uri  uri = Uri.parse(cursor.getString(0));
    	        AppLog.e(TAG, "getPhotoUri  return uri =" + uri);
    	        return uri;
    	    }
    	    return null;
    		
    	} catch (Exception ex) {	    
    	    // Failures in the query or parse are logged and fall through to the final null return.
    	    AppLog.e(TAG, "getPhotoUri  --e-",ex);
    	} finally {	    
    	    AppLog.e(TAG, "getPhotoUri  --finally-");
    	    
    	    // The finally block closes the cursor on every path, including the early returns
    	    // above.
    	    if (cursor != null) {
    	        cursor.close();
    	        
    	    }
    	}
    	return null;
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed on stop so the dialog does not outlive the visible activity, and the field is
		// cleared so a later stop does not dismiss it again.
		if(mDeleteDialog != null){
			mDeleteDialog.dismiss();
			mDeleteDialog = null;
		}
	}

	@Override
	protected void onBottomMenuItemClick(int position) {
		
	}    
    
    
}
