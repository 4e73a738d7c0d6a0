/*
 * Static helpers shared by the contacts screens: building paths and names for camera and cropped
 * photos, preparing capture and crop intents, loading a contact's photo as a Bitmap, reading the
 * _data column behind a content Uri, and choosing a style from the stored font setting. The
 * methods keep no state of their own between calls. SDUtils is given the context before its paths
 * are read.
 */
package com.android.MiEasyMode.EContacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.MiEasyMode.Common.Utils.SDUtils;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static methods used in the contacts app for sharing code between activities.
 */
public class CountactUtils {

    private static final String PHOTO_DATE_FORMATE = "'IMG'_yyyyMMdd_HHmmss";

    public static final String CATEGORY_OPENABLE = "android.intent.category.OPENABLE";

    public static final String ACTION_OPEN_DOCUMENT = "android.intent.action.OPEN_DOCUMENT";

    private static final String TAG = "CountactUtils";

    /**
     * Name of the shared-preferences file that getMyTheme reads; SETTINGS_FONT is the key within
     * it.
     */
    public static final String DESKTOP_SETTINGS_PEFERENCE = "PREFERENCE_DESKTOP_SETTINGS";

    public static final String SETTINGS_FONT = "Settings_Font";
    /**
     * API level 19 (KitKat), compared with the device SDK in getTakePhotoIntent.
     */
    public static final int BUILD_VISION_CODE_KITKAT = 19;

    /**
     * The cropped photo is stored here.
     */
    public static String pathForCroppedPhoto(Context context, String fileName) {
        // mkdirs is harmless when the folder already exists; the file itself is not created, only
        // its path is returned.
        File path = new File(context.getExternalCacheDir() + "/tmp");
        path.mkdirs();
        return new File(path, fileName).getAbsolutePath();
    }

    public static String generateTempPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, giving ContactPhoto-IMG_ followed by date and time
        // digits. The name has second precision, so two calls within the same second return the
        // same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat(PHOTO_DATE_FORMATE);
        String filename = "ContactPhoto-" + dateFormat.format(date) + ".jpg";
        return filename;
    }

    /**
     * Gets the path for a new camera photo under DCIM/Camera on the SD card.
     */
    public static String pathForNewCameraPhotoEx(Context context, String fileName) {
        // SDUtils needs the context before either path is read; the internal SD path wins when
        // present.
        SDUtils.setContext(context);
        String root;
        if (SDUtils.getJustInternalSDPath() != null) {
            root = SDUtils.getJustInternalSDPath();
        } else {
            root = SDUtils.getJustExternalSDPath();
        }
        AppLog.i(TAG, "path : " + root);
        File path = new File(root + "/DCIM/Camera");
        path.mkdirs();
        return new File(path, fileName).getAbsolutePath();
    }

    public static Intent getTakePhotoIntent(Context context, String fileName) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        String photoPath = fileName;
        // From API 19 the name is placed under DCIM/Camera; on older releases fileName is used as
        // given, so it must already be a full path.
        if (CountactUtils.getBulidVersionSdkInt() >= BUILD_VISION_CODE_KITKAT) {
            photoPath = CountactUtils.pathForNewCameraPhotoEx(context,
                    fileName);
        }

        AppLog.e(TAG, "getTakePhotoIntent newPhotoPath=" + photoPath);
        Uri outputFileUri = Uri.fromFile(new File(photoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        return intent;
    }

    /**
     * Loads the photo of the contact with this contact id and returns null if decoding runs out of
     * memory. The stream is closed after decoding and on the out-of-memory path. inPurgeable lets
     * the system reclaim pixel memory on releases that honour it.
     */
    public static Bitmap getPhoto(Context context, long id) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream is = null;

        try {
            is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            bitmap = BitmapFactory.decodeStream(is, null, opts);
            if (is != null) {
                is.close();
            }
        } catch (OutOfMemoryError e) {
            bitmap = null;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Asks the cropper for a square with aspect 1:1 and outputSize on each side, so 720 gives
     * 720×720, saved to saveUri.
     */
    public static void addGalleryIntentExtras(Intent intent, Uri saveUri, int outputSize) {
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
    }

    public static boolean isMediaDocument(Uri uri) {
        // True only for Uris whose authority is the media documents provider.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the _data value of the first matching row, or null when the query gives no cursor or
     * no rows. The finally block closes the cursor on every path, including the exception
     * getColumnIndexOrThrow raises when the column is absent.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            final int index = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int getBulidVersionSdkInt() {
        AppLog.e(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        return Build.VERSION.SDK_INT;
    }

    /**
     * Maps the stored setting to a style: BIG to large, NORMAL or no stored value to normal, and
     * SMALL or any other value to small.
     */
    public static int getMyTheme(Context context) {

        String[] fontName = new String[] {
                "BIG", "NORMAL", "SMALL"
        };
        SharedPreferences fontSetting = context
                .getSharedPreferences(
                        DESKTOP_SETTINGS_PEFERENCE, Context.MODE_PRIVATE);
        String font = fontSetting.getString(SETTINGS_FONT, fontName[1]);

        int i_theme = R.style.em_theme_normal;
        if (font.equals(fontName[0])) {
            i_theme = R.style.em_theme_large;
        } else if (font.equals(fontName[1])) {
            i_theme = R.style.em_theme_normal;
        } else {
            i_theme = R.style.em_theme_small;
        }

        AppLog.d(TAG, "=== getMyTheme theme=" + i_theme);
        return i_theme;
    }

}
