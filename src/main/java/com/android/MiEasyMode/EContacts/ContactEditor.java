/*
 * Activity that either edits an existing contact or creates a new one with one display name, one
 * phone number and an optional photo. onCreate picks edit or insert mode from the intent action;
 * in edit mode a ContentValues extra supplies the name, number and the raw and aggregate contact
 * ids. onResume fills the text fields from that values object and onPause writes the typed text
 * back into it, so input survives trips to the gallery, camera and crop screens. Tapping the photo
 * area offers gallery, camera or delete. A picked or captured image goes through onActivityResult
 * to startPhotoZoom, and the crop result is shown as the thumbnail. The save button then runs
 * insertContact or updataContact, and both write the cropped file through saveUpdatedPhoto.
 */
package com.android.MiEasyMode.EContacts;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.MiEasyMode.Common.Utils.SDUtils;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.widget.CommonMenuItem;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The photo flags, the temporary file paths and the contact ids live in fields because they are
 * set in one activity callback and read in a later one.
 */
public class ContactEditor extends BaseActivity {
	private static final String TAG = "ContactEditor";
	private EditText nameText;
	private EditText mPhoneText;
	private TextView title;
	/**
	 * Kept as they arrived from the intent, so updataContact can tell whether a field changed; the
	 * original number is also the match key for the phone row update.
	 */
	private String originalNameText = "";
	private String originalMPhoneText = "";
	/**
	 * Taken from the "Key_number" extra in insert mode and shown in the number field by onResume.
	 */
	private String insertNumber = null;
	private Uri mUri;
	private int mState;
	private Context context;
	/**
	 * Both names are appended to mPath, and only on the pre-KitKat branches: the camera capture
	 * file and the crop output file.
	 */
	private static final String IMAGE_FILE_NAME = "/faceImage.jpg";
	private static final String CROP_FILE_NAME = "/tempfaceImage.jpg";
	// 请求码
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * onActivityResult switches on the literals 0 and 1 for the first two codes, so their values
	 * must stay 0 and 1.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	
    /**
     * Edge length of the cropped photo; replaced by the provider's maximum when available.
     */
    private int mPhotoPickSize = 320;
    
    /**
     * Set when a crop succeeds; save then writes the cropped file, and onResume no longer reloads
     * the stored photo over the new thumbnail.
     */
    private boolean isphotostate = false;
    /**
     * Set by the delete choice and cleared by a new crop; updataContact checks it before
     * isphotostate, so a delete wins when both are set.
     */
    private boolean isDelPhoto = false;
    private int width =0;
    private int height = 0;
    /**
     * Stays null until initStorage runs at the end of onCreate.
     */
    private String mPath;//图片的路径
    private ImageView imageontactFace;
    private TextView textView;
    /**
     * The order must match the positions 0, 1 and 2 handled in showDialog's item listener.
     */
    private String[] items;
    /**
     * Both ids come from the edit extras and stay 0 in insert mode.
     */
    private long raw_contact_id;
    private long contact_id;
    private long photo_id;
    /**
     * In edit mode this starts as the intent's values; in insert mode onPause creates it. It
     * carries the name and number across pause and resume.
     */
    private ContentValues valuse;
    /**
     * The KitKat-and-later crop output path, set in doCropPhoto and read by getFilePath.
     */
    private String kitKatmPath ="";
    /**
     * The KitKat-and-later camera file name, set fresh each time the camera option is chosen.
     */
    private String kitKatmCameraPath = "";

	
	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;
	private static final int REVERT_ID = 1;
	private static final int DISCARD_ID = 2;
	private static final int DELETE_ID = 3;

    /**
     * Builds a source path and a crop-output path from imageName using CountactUtils, then
     * launches the crop activity on them. Any exception is only logged, so no crop starts and the
     * old thumbnail stays.
     */
    private void doCropPhoto(String imageName) {
        try {
            final String newfileName = CountactUtils.pathForNewCameraPhotoEx(this,imageName);
            final String emailCropFileName = CountactUtils.pathForCroppedPhoto(this,imageName);
            // Asks the media scanner to index the source file. A null mime type lets the scanner
            // infer it from the file.
            MediaScannerConnection.scanFile(ContactEditor.this, new String[] { newfileName },
                    new String[] { null }, null);
          AppLog.e(TAG, "doCropPhoto newPath="+newfileName);	
          AppLog.e(TAG, "doCropPhoto croppedPath="+emailCropFileName);
            // Launch gallery to crop the photo
            final Intent newIntent = getCropImageIntent(newfileName,emailCropFileName);
            // This must be recorded before the crop result comes back, because getFilePath reads
            // it to find the cropped image.
            kitKatmPath = emailCropFileName;
            startActivityForResult(newIntent, RESULT_REQUEST_CODE);
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot crop image", e);
        }
    }
	/**
	 * On KitKat and later this returns kitKatmCameraPath, or "" if none was set. Older versions
	 * always use a fixed file, for example <external storage>/EContacts/faceImage.jpg.
	 */
	private String getCamraFilePath(){
		String camraFilePath = "";
		if(CountactUtils.getBulidVersionSdkInt() >= CountactUtils.BUILD_VISION_CODE_KITKAT ){
			if(!TextUtils.isEmpty(kitKatmCameraPath)){
			camraFilePath = kitKatmCameraPath;
			}
		}else{
			camraFilePath = mPath + IMAGE_FILE_NAME;
		}
			return camraFilePath;
	}
    /**
     * Both paths become file Uris. The crop extras, including the mPhotoPickSize output size, are
     * added by CountactUtils.addGalleryIntentExtras.
     */
    private Intent getCropImageIntent(String Path,String outPath) {
    	Uri uri = Uri.fromFile(new File(Path));
        Uri out = Uri.fromFile(new File(outPath));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        CountactUtils.addGalleryIntentExtras(intent, out, mPhotoPickSize);
        return intent;
    }
    /**
     * Returns where the cropped image was written: kitKatmPath on KitKat and later, or "" if it is
     * unset. Older versions use mPath plus "/tempfaceImage.jpg", which matches the "output" extra
     * that startPhotoZoom sets on those versions.
     */
    private String getFilePath(){
    	String tempOutPath = "";
    	if(CountactUtils.getBulidVersionSdkInt() >= CountactUtils.BUILD_VISION_CODE_KITKAT){
    		if(!TextUtils.isEmpty(kitKatmPath)){
    		tempOutPath = kitKatmPath;
    		}
    	}else{
    		tempOutPath = mPath + CROP_FILE_NAME;
    	}
    	return tempOutPath;
    }
	
    /**
     * Reads a bitmap from the "data" extra. Returns null when the intent carries no extras at all.
     */
    private Drawable getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(photo);
            return drawable;
        }
        return null;
    }
    /**
     * Creates the EContacts folder on external storage if it is absent.
     */
    private void initStorage(){
		mPath = Environment.getExternalStorageDirectory() + "/EContacts";
		File file = new File(mPath);
		if(!file.exists()){
		file.mkdirs();
		}
		AppLog.e(TAG, " initStorage mPath =" +mPath);
	}
    /**
     * Streams the photo file into the raw contact's display_photo entry and returns true only if
     * no IOException occurred. The source file is deleted in the finally block, so it is removed
     * even when the copy fails partway.
     */
    private boolean saveUpdatedPhoto(Uri rawContactUri, File photoFile) {
        Uri outputUri = Uri.withAppendedPath(rawContactUri, RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        AppLog.e(TAG, "saveUpdatedPhoto=---outputUri="+outputUri);
        boolean success = false;
        int totalBytes = 0;
        try {
            AssetFileDescriptor fd = this.getContentResolver().openAssetFileDescriptor(outputUri, "rw");
            FileOutputStream outputStream = fd.createOutputStream();
            try {
                FileInputStream fileInputStream = new FileInputStream(photoFile);
                try {
                    byte[] buffer = new byte[16384];
                    int len = 0;
                    // read returns -1 at end of file, which ends the loop; the data is copied in
                    // chunks of 16384 bytes.
                    while ((len = fileInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                        totalBytes += len;
                    }
                    AppLog.e(TAG,"Wrote " + totalBytes + " bytes for photo " + photoFile.toString());
                } finally {
                    fileInputStream.close();
                }
            } finally {
                outputStream.close();
                // delete the file to clean-up
                photoFile.delete();
            }
            success = true;
        } catch (IOException e) {
        	AppLog.e(TAG,"Failed to write photo: " + photoFile.toString() + " because: " + e);
        }
        return success;
    }
    /**
     * Handles the cancel and save buttons of the bottom menu.
     */
    @Override
    protected void onBottomMenuItemClick(int index) {
		// Index 0 is cancel and index 1 is save, matching the order of the items added in
		// onCreateMiOptionsMenu.
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE); 
		switch (index) {
		case 0:
			imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mPhoneText.getWindowToken(), 0);
			// Insert mode finishes without setting a result, so the caller gets the default
			// canceled result; edit mode sets it explicitly.
			if (mState == STATE_INSERT) {
				finish();
				break;
			}
			setResult( RESULT_CANCELED );
			finish();
			break;

		case 1:
			String contactName = nameText.getText().toString();
			// Only an empty name stops the save. A name made only of spaces, such as " " with
			// length 1, passes.
			if (contactName.length() == 0 && !contactName.equals(" ")) {
				new CommonDialog.Builder(context)
						.setTitle(R.string.contacts_notice_title)
						.setMessage(R.string.contacts_notice_message_no_name)
						.setPositiveButton((String) getText(R.string.contacts_ok), null).show();
				break;
			}

			// An empty number also stops the save with a notice, before any database work is done.
			if (mPhoneText.getText().toString().length() == 0) {
				new CommonDialog.Builder(context)
						.setTitle(R.string.contacts_notice_title)
						.setMessage(R.string.contacts_notice_message_no_number)
						.setPositiveButton(getText(R.string.contacts_ok), null).show();
				break;
			}
			imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mPhoneText.getWindowToken(), 0);
			// RESULT_OK is returned only when updataContact reports a written photo or an updated
			// name or number row. The activity waits 1000 ms before setting it.
			if (mState == STATE_EDIT) { // update contact info
				AppLog.e(TAG, "saveButton    :STATE_EDIT");
				if (updataContact()) { // data changed
					try{
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					setResult(RESULT_OK);
				} else { // data didn't changed
					setResult( RESULT_CANCELED );
				}

				finish();
			} else if (mState == STATE_INSERT) {
				AppLog.e(TAG, "saveButton    :STATE_INSERT");
				insertContact();
				finish();

			}
			break;
		default:
			break;
		}
    }
    /**
     * Stores a new contact entry in database, based on user data.
     */
    private void insertContact() {
        // Builds a batch of two or three operations: a raw contact with an empty account name and
        // type and aggregation suspended, then a name row, then a phone row if a number was
        // entered.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        String name = nameText.getText().toString();
        String number = mPhoneText.getText().toString();
        ContentProviderOperation.Builder builderRawContacts = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        builderRawContacts.withValue(RawContacts.ACCOUNT_NAME,"");
        builderRawContacts.withValue(RawContacts.ACCOUNT_TYPE, "");
        builderRawContacts.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED);
        operationList.add(builderRawContacts.build());
        ContentProviderOperation.Builder builderStructuredName = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        // Back-reference 0 fills in the id produced by the first operation, so the data rows
        // attach to the new raw contact inside the same batch.
        builderStructuredName.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        builderStructuredName.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        if(!TextUtils.isEmpty(name)) {
        	builderStructuredName.withValue(StructuredName.DISPLAY_NAME, name);
        }
        operationList.add(builderStructuredName.build());
        AppLog.e(TAG, "actuallyPrestroeOneContact 1");
		// With an empty number the phone row is left out and the batch has only two operations.
		// The phone row is stored as type "other" and marked primary.
		if(!TextUtils.isEmpty(number)) {
			ContentProviderOperation.Builder builderPhone = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builderPhone.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builderPhone.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builderPhone.withValue(Phone.TYPE, Phone.TYPE_OTHER);
            builderPhone.withValue(Phone.NUMBER, number);
            builderPhone.withValue(Data.IS_PRIMARY, 1);
            operationList.add(builderPhone.build());
            AppLog.e(TAG, "actuallyPrestroeOneContact 2");
		}
        try {
        	ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            int count = results.length;
            AppLog.e(TAG,"ContentProviderResult[]  count results[]="+results[0]);
            // results[0] belongs to the raw contact insert, so its Uri is the new raw contact.
            // saveUpdatedPhoto appends display_photo to it.
            Uri newContactUri = results[0].uri;
            if(isphotostate) {
            	// If the file is missing, saveUpdatedPhoto catches the FileNotFoundException as an
            	// IOException, logs it and returns false, and the contact is kept without a photo.
            	String tempOutPath = getFilePath();
            	File tempFile = new File(tempOutPath);
            	if(tempFile != null){
            		saveUpdatedPhoto(newContactUri,tempFile);
            	}
            }
        }catch (RemoteException e) {
        	AppLog.e(TAG, String.format("", e.toString(), e.getMessage()));
        
        }catch (OperationApplicationException e) {
        	AppLog.e(TAG, String.format("", e.toString(), e.getMessage()));
        }
    }
	/**
	 * Reads the account type of the first data row of raw_contact_id. It returns true when the
	 * type contains "SIM" or "sim", for example an account type like "local_sim". No row, a null
	 * cursor or a null type all end as false, either through the else branch or the catch.
	 */
	private boolean isSIM(){
	boolean isSIM = false;
	Cursor cr = null;
	try {
		cr = getContentResolver().query(Data.CONTENT_URI, new String[]{RawContacts.ACCOUNT_TYPE},
				Data.RAW_CONTACT_ID+"="+raw_contact_id, null, null);
		if (cr.moveToFirst()) {
			String  accountType = cr.getString(0);
			AppLog.e(TAG, "isSIM  type =" + accountType);
			if(accountType.contains("SIM") || accountType.contains("sim")){
				isSIM = true;
			}else{
				isSIM = false;
			}
		} else {
			AppLog.e(TAG, "isSIM  no");
			isSIM = false;
		}

	} catch (Exception e) {
		AppLog.e(TAG, "getPhotoUri  --e-", e);
	} finally {
		AppLog.e(TAG, "getPhotoUri  --finally-");
		if(cr != null){
		cr.close();
		cr = null;
		}
	}
	return isSIM;
	}
    /**
     * Queries the contacts provider's photo_dimensions for the largest display-photo size. If
     * there is no row or an error occurs, mPhotoPickSize keeps its current value, initially 320.
     */
    private void loadPhotoPickSize() {
		AppLog.e(TAG, "mPhotoPickSize  in ");
		Cursor c = null;
		final Uri uri = Uri.withAppendedPath(Uri
				.parse("content://com.android.contacts"),
				"photo_dimensions");
		try {
			c = context.getContentResolver().query(uri,
					new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM },
					null, null, null);
			 if (c != null) {
			 if (c.moveToFirst()) {
				 mPhotoPickSize = c.getInt(0);
				 AppLog.e(TAG, "mPhotoPickSize=" + mPhotoPickSize);
			 }
			}
		} catch (Exception e) {
			AppLog.e(TAG, " loadPhotoPickSize --e-", e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}
	/**
	 * Changes the aggregation mode of this raw contact's row only; re is the number of rows
	 * updated.
	 */
	private void setAggregation_Mode(int mode){
        ContentValues values = new ContentValues();
        values.put(RawContacts.AGGREGATION_MODE, mode);
        String where = RawContacts._ID + " = ?";
        String[] whereParams = {String.valueOf(raw_contact_id)};
        int re = getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, where, whereParams);
        AppLog.e(TAG,"setAggregation_Mode---re="+re);
	}
    /**
     * Updates contact information, using data in user interface.
     * @return true if contact is updated, or false if contact remains unchanged.
     */
    private boolean updataContact() {
    	setAggregation_Mode(RawContacts.AGGREGATION_MODE_SUSPENDED);
    	boolean isdate = false;
    	if(isDelPhoto){
    		// The subquery selects the mimetype id of the photo type from the provider's mimetypes
    		// table, so only photo data rows of contact_id are deleted.
    		String photoWhere = Data.CONTACT_ID + " = ? AND " +
    		"mimetype_id" +
    		" IN (select _id from mimetypes where mimetype = '"
    		+ Photo.CONTENT_ITEM_TYPE
    		+ "')";
    		AppLog.e(TAG, "updataContact-isDelPhoto--Photo photoWhere"+photoWhere);
    		String[] photoWhereParams = {String.valueOf(contact_id)};
            int deleted = getContentResolver().delete(ContactsContract.Data.CONTENT_URI, photoWhere, photoWhereParams);
            AppLog.e(TAG, "updataContact-isDelPhoto--Photo contact_id=="+contact_id);
            AppLog.e(TAG, "updataContact-isDelPhoto--Photo ttt"+deleted);
    		// Also removes the pending crop file, so a crop made before the delete choice is
    		// discarded.
    		String filePath = getFilePath();
        	final File tempFile = new File(filePath);
        	if(tempFile != null){
        		tempFile.delete();
        	}
    	}else
    		if(isphotostate){
    			String filePath = getFilePath();
            	final File tempFile = new File(filePath);
            	if(tempFile != null){
                    // The photo is only written when an id was supplied; with raw_contact_id 0,
                    // isdate stays false.
                    if (raw_contact_id > 0) {
                    	Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw_contact_id);
                        isdate = saveUpdatedPhoto(rawContactUri,tempFile);
            		}
            		if(isdate){
            			AppLog.e(TAG, "updataContact---Photo success");
            		}else{
            			AppLog.e(TAG, "updataContact---Photo failure");
            		}
            	}
    		}
    	String oldContactName = originalNameText;
        String oldMPhoneText = originalMPhoneText;
        boolean result = isdate;
        String contactName = nameText.getText().toString();
        String number = mPhoneText.getText().toString();
        AppLog.e(TAG, "update---contactName = " + contactName);
        AppLog.e(TAG, "update---number = " + number);
		// The display name is set and the given, middle and family names are blanked. The rows are
		// matched by contact id, raw contact id and the structured-name mime type through
		// view_data.
		if (!contactName.equals(oldContactName)) { // name changed,update contact
			ContentValues values = new ContentValues();
			values.put(StructuredName.MIDDLE_NAME, "");
			values.put(StructuredName.DISPLAY_NAME, contactName);
			values.put(StructuredName.FAMILY_NAME, "");
			values.put(StructuredName.GIVEN_NAME, "");
			AppLog.e(TAG + ":updateContact", values.toString());
			String[] params = { String.valueOf(contact_id), StructuredName.CONTENT_ITEM_TYPE, String.valueOf(raw_contact_id) };
			String where = " _id in (select _id from view_data where contact_id = ?" + " AND mimetype = ?" + " AND raw_contact_id = ? )";
			AppLog.e(TAG, ":updateContact---contact_id=" + contact_id + "--raw_contact_id=" + raw_contact_id);
			int i = getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, params);
			AppLog.e(TAG, "name---re=" + i);
			if(i > 0){
			result = true;
			}
		}
		// The stored row is matched by its original number. For example, an extra number "138
		// 0000" is shown as "1380000" because onResume strips spaces. The field then differs, so
		// the update runs and matches rows whose number equals "138 0000".
		if (!number.equals(oldMPhoneText)) {
            ContentValues values = new ContentValues();
            values.put(Phone.NUMBER, number);
            AppLog.e(TAG, "update---originalMPhoneText = "+originalMPhoneText);
    		String where = Data.CONTACT_ID + " = ?" + " AND " + Phone.NUMBER + " = ?";
    		String[] params = { String.valueOf(contact_id),originalMPhoneText };
    		int i = getContentResolver().update(ContactsContract.Data.CONTENT_URI,
    				values, where, params);
            AppLog.e(TAG,"number---re="+i);
            if(i > 0){
            	result =true;
            }
        }
        return result;
    }
    /**
     * 判断是否有SD卡
     */
    public boolean hasSdcard() {
    	SDUtils.setContext(context); 
    	String path = SDUtils.getJustInternalSDPath() != null?SDUtils.getJustInternalSDPath():SDUtils.getJustExternalSDPath();
    	if(TextUtils.isEmpty(path)){
    		return false;
    	}else{
    	return true;
    	}
    }
    
	/**
	 * Gallery results go straight to cropping. Camera results are cropped from the path rebuilt by
	 * getCamraFilePath rather than from the returned intent. Crop results show the new thumbnail.
	 * Canceled results are ignored in each case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// 根据返回码进行判断
		switch (requestCode) {
		// 如果返回码是0，从相册中获取图片
		case 0:
			// 判断是否按下返回键
			if (resultCode != RESULT_CANCELED) {
				// 从相册中获取图片之后，调用图片剪裁方法
				startPhotoZoom(data.getData(),false);
			}
			break;
		case 1:
			// 判断是否按下返回键
			if (resultCode != RESULT_CANCELED) {
				// 判断sd卡是否可用
				if (hasSdcard()) {
					//由于不同手机拍照返回的uri 有的是null   有的则没有拼接 因此需要判断一下  android kit 4.4不一样。。。
					     //拍照保存在手机内部路径
					String camraFilePath = getCamraFilePath();
					// The path comes from getCamraFilePath instead of data, because the camera may
					// return no Uri.
					File tempFile = new File(camraFilePath);
					AppLog.e(TAG, "path==" + (mPath + IMAGE_FILE_NAME));
					AppLog.e(TAG, "tempFile==" + tempFile);
					startPhotoZoom(Uri.fromFile(tempFile),true);
				} else {
					Toast.makeText(context,
							"", Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		//如果是从图片裁减那边回来的话  重新显示修改更换了图片的图标
		case RESULT_REQUEST_CODE:
			if (resultCode != RESULT_CANCELED) {
				// The flags are set before decoding, so even if decoding fails, save will still
				// try to write the file.
				isphotostate = true;
				isDelPhoto = false;
				AppLog.e(TAG,"RESULT_REQUEST_CODE() ----");

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;

				/*
				 * Decode the file to Bitmap
				 */
				Bitmap contactPhoto = BitmapFactory.decodeFile(getFilePath(), options);

				if (contactPhoto != null) {
					/*
					 * Display the thumbnail
					 */
					Drawable drawable = new BitmapDrawable(contactPhoto);
					if (drawable != null) {
						imageontactFace.setImageDrawable(drawable);
						textView.setText(R.string.contacts_modify_photo);
					}
				} else {
					// When the cropped file can't be decoded, the default head icon is shown.
					imageontactFace.setImageDrawable(getResources().getDrawable(R.drawable.contact_ic_head_new));
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * 裁剪图片方法实现
     */
	public void startPhotoZoom(Uri uri, boolean kitKatCamera) {
		AppLog.e(TAG, "startPhotoZoom uri="+uri.toString());
		// The size is refreshed here so that every crop uses the provider's current maximum.
		loadPhotoPickSize();
		String tmpUri = "";
		if(CountactUtils.getBulidVersionSdkInt() >= CountactUtils.BUILD_VISION_CODE_KITKAT){
			if(CountactUtils.isMediaDocument(uri)){
				// "%3A" is an encoded colon. For a media document ending "image%3A42", temp[1] is
				// "42", and the _data path of media row 42 becomes tmpUri.
				if(uri != null && uri.toString().contains("%3A")){
					String [] temp = uri.toString().split("%3A");
					tmpUri = CountactUtils.getDataColumn(ContactEditor.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{temp[1]});
				}
			}
			AppLog.e(TAG, "startPhotoZoom tmpUri="+tmpUri);
			// A gallery image gives the last path segment, for example "/a.jpg" from ".../a.jpg".
			// A gallery Uri that is not a media document leaves tmpUri empty, so neither branch
			// runs and no crop starts.
			if(!"".equals(tmpUri) && !kitKatCamera){
				int index = tmpUri.toString().lastIndexOf("/");
				String fileName = tmpUri.toString().substring(index);
				AppLog.e(TAG, "startPhotoZoom fileName="+fileName);
				doCropPhoto(fileName);
			}
			// A camera file Uri is not a media document, so tmpUri stays "" and the name after its
			// last slash is used.
			if("".equals(tmpUri) && kitKatCamera){
				int index = uri.toString().lastIndexOf("/");
				String fileName = uri.toString().substring(index);
				AppLog.e(TAG, "startPhotoZoom  camera fileName="+fileName);
				doCropPhoto(fileName);
			}
		}else{
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置裁剪
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", mPhotoPickSize);
		intent.putExtra("outputY", mPhotoPickSize);
		intent.putExtra("scaleUpIfNeeded", true);
		// This output matches what getFilePath returns on pre-KitKat versions, which is where
		// onActivityResult decodes the result from.
		intent.putExtra("output", Uri.fromFile(new File(mPath + CROP_FILE_NAME)));
		startActivityForResult(intent, RESULT_REQUEST_CODE);
		}
	}

	
    /**
     * This method will attempt to launch image capture intent to get a full
     * size photo from the camera
     */
    private void startIntentFromCamera(String folderName) {
        final Intent intentFromCapture = CountactUtils.getTakePhotoIntent(this,folderName);
        try {
            startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        	AppLog.e(TAG, "ActivityNotFoundException--CAMERA_REQUEST_CODE");
        }
    }
    
	/**
	 * Lets any image picker return content; the result arrives under request code 0.
	 */
	private void startIntentFromGallery() {//设置自定义启动调起相册的方法 
		 Intent intent = new Intent();   
		 intent.setType("image/*");//相片类型   
		 intent.setAction(Intent.ACTION_GET_CONTENT);   
		 startActivityForResult(intent, IMAGE_REQUEST_CODE);  
	}
	private void showDialog(){
			new CommonDialog.Builder(ContactEditor.this).setTitle(
					getString(R.string.contacts_add_photo)).setItems(items,
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
							switch (pos) {
							case 0: // 从相簿里选择
								startIntentFromGallery();
								break;
							case 1: // 照相
								// A new temp name is generated before getCamraFilePath is called,
								// so on KitKat and later each capture goes to a fresh file. Older
								// versions ignore it.
								kitKatmCameraPath = CountactUtils.generateTempPhotoFileName();
								String folderName = getCamraFilePath();
				                startIntentFromCamera(folderName);
								
								break;
							case 2: // 删除
								// Only marks the photo for removal and shows the default icon; the
								// stored photo is deleted when Save runs updataContact.
								isDelPhoto = true;
								imageontactFace.setImageDrawable(getResources().getDrawable(
										R.drawable.contact_ic_head_new));
							default:
								break;
							}
						}

					}).setNegativeButton(
					getString(R.string.contacts_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
	}

    @Override
    protected void onOptionMenuItemClick(int index) {
    	
    }
    @Override
    protected void onCreateMiOptionsMenu() {
    	// Cancel is added first and save second, and the trailing 0 and 1 match the cases in
    	// onBottomMenuItemClick.
    	addBottomMenuItem(new CommonMenuItem(R.string.contacts_cancel,R.drawable.common_btn_bottom_cancel_nor,0));
    	addBottomMenuItem(new CommonMenuItem(R.string.contacts_save,R.drawable.common_btn_bottom_right_nor,1));
    }
    @Override
    protected void onPrepareMiOptionsMenu() {

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// context must be set first, because hasSdcard, loadPhotoPickSize and the dialogs use it.
		context = this;
		final Intent intent = getIntent();
		final String action = intent.getAction();
		AppLog.e(TAG + ":onCreate", action);
		valuse =null;
		if (Intent.ACTION_EDIT.equals(action)) {
			setTitle(R.string.contacts_edit);
			mState = STATE_EDIT;
			// The extra must hold "number", "name", "raw_contact_id" and "contact_id"; the first
			// two are also re-read by onResume.
			valuse = (ContentValues) intent.getParcelableExtra("VALUES");
			if (valuse != null) {
				originalMPhoneText = valuse.getAsString("number");
				originalNameText = valuse.getAsString("name");
				raw_contact_id = valuse.getAsLong("raw_contact_id");
				contact_id = valuse.getAsLong("contact_id");
				AppLog.e(TAG, "----- raw_contact_id ="+raw_contact_id);
				AppLog.e(TAG, "----- originalMPhoneText ="+originalMPhoneText);
				AppLog.e(TAG, "----- originalNameText ="+originalNameText);
			}

		} else if(Intent.ACTION_INSERT.equals(action)){
			setTitle(R.string.contacts_create);
			mState = STATE_INSERT;
			
	        Bundle bundle = intent.getExtras();
	        if(bundle != null){
		        insertNumber = bundle.getString("Key_number");
	        }
		}else{
            AppLog.e(TAG +":onCreate", " unknown action");
            // Any action other than edit or insert finishes the activity before any view is set
            // up.
            finish();
            return;
		}

		setContentLayout(R.layout.contacts_act_edit_contact_info);
		showBottomMenu(true);
        nameText = (EditText) findViewById(R.id.edit_contact_name);
        mPhoneText = (EditText) findViewById(R.id.edit_contact_number);
        items = new String[] { getString(R.string.contacts_add_photo_gallery),
        		getString(R.string.contacts_add_photo_camera), getString(R.string.contacts_del_photo) };
        imageontactFace = (ImageView) findViewById(R.id.image_contact_face);
        textView = (TextView) findViewById(R.id.modify_photo_text);
        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.layout_root);
        // For a SIM contact the photo area is disabled and its hint is cleared, so the photo
        // dialog is not offered.
        if(isSIM()){
        	rootLayout.setEnabled(false);
        	textView.setText("");
        }
        rootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
        // Runs last, so mPath is only valid once onCreate has finished.
        initStorage();
		AppLog.e(TAG, "end of onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.e(TAG, "info onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.e("photo", "-onResume-");
		String contactName;
		String mPhone;
		// Fills the fields from valuse, which holds the intent values at first and the text saved
		// by onPause afterwards. Spaces are stripped from the number, which affects the comparison
		// in updataContact.
		if (mState == STATE_EDIT) {
			if (valuse != null) {
				if (mState == STATE_EDIT) {
					setTitle(getText(R.string.contacts_edit));
				} else if (mState == STATE_INSERT) {
					setTitle(getText(R.string.contacts_create));
				}

				contactName = valuse.getAsString("name");
				mPhone = valuse.getAsString("number");
				if(mPhone != null){
				mPhone = mPhone.replace(" ", "");
				}
				AppLog.e(TAG + ":onResume", "name:" + contactName +"mPhone:"+ mPhone);
				nameText.setText(contactName);
				mPhoneText.setText(mPhone);
				// onActivityResult runs before onResume, so after a successful crop this check
				// keeps the new thumbnail instead of reloading the stored photo.
				if(!isphotostate){
				if(contact_id>0){
	    			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact_id);
	    				try {
	    					InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
	    					if (input != null) {
	    						Bitmap photo = BitmapFactory.decodeStream(input);
								Drawable d = new BitmapDrawable(photo);
	    						imageontactFace.setImageDrawable(d);
	    						textView.setText(R.string.contacts_modify_photo);
							}else{
								imageontactFace.setImageDrawable(getResources().getDrawable(R.drawable.contact_ic_head_new));
							}
	    					 if(input != null){
	    						 try{input.close();}catch (IOException e) {}  
	    					 }
						} catch (Exception e) {
							imageontactFace.setImageDrawable(getResources().getDrawable(R.drawable.contact_ic_head_new));
						}
				}else{
						imageontactFace.setImageDrawable(getResources().getDrawable(R.drawable.contact_ic_head_new));
				}
				}
			} else {
				setTitle(getText(R.string.contacts_create));
			}

		} else if (mState == STATE_INSERT) {
			// The number extra is shown first; once onPause has created valuse, its saved text
			// replaces it.
			if(insertNumber!=null){
				mPhoneText.setText(insertNumber);
			}
			if (valuse != null) {
				contactName = valuse.getAsString("name");
				mPhone = valuse.getAsString("number");
				nameText.setText(contactName);
				mPhoneText.setText(mPhone);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.e(TAG, "onPause()");
		// Both branches save the current text; insert mode creates valuse on its first pause, so
		// onResume can restore the fields afterwards.
		if (mState == STATE_EDIT && valuse != null) {
			valuse.put("name", nameText.getText().toString());
			valuse.put("number", mPhoneText.getText().toString());
		} else {
			if (valuse == null) {
				valuse = new ContentValues();
			}
			valuse.put("name", nameText.getText().toString());
			valuse.put("number", mPhoneText.getText().toString());
		}

	}
}
