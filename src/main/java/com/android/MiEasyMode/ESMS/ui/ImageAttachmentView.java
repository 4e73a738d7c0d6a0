/*
 * Displays one image in a linear layout as a slide view; only the image setters, reset and the
 * boolean visibility method do any work. setImage(Uri) decodes the content at the URI, or a
 * placeholder when the URI is null, and hands the bitmap to setImage(String, Bitmap).
 * Out-of-memory errors are logged rather than thrown.
 */
package com.android.MiEasyMode.ESMS.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

/**
 * This class provides view of image attachment.
 */
public class ImageAttachmentView extends LinearLayout implements SlideViewInterface {
    private static final String TAG = "ESMS/ImageAtt";
    private ImageView mImageView;

    public ImageAttachmentView(Context context) {
        super(context);
    }

    public ImageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Every image method relies on this child having been found after inflation.
        mImageView = (ImageView) findViewById(R.id.image_content);
    }

    @Override
    public void reset() {
        mImageView.setImageDrawable(null);
    }

    @Override
    public void setVisibility(boolean visible) {
        // The boolean overload maps false to GONE, so a hidden attachment takes no layout space.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {
        try {
            // An out-of-memory error here is only logged, and the view keeps its previous image.
            mImageView.setImageBitmap(bitmap);
        } catch (java.lang.OutOfMemoryError e) {
            AppLog.e(TAG, "setImage: out of memory: ", e);
        }
    }

    @Override
    public void setImage(Uri uri) {
        // A null URI shows the missing-picture placeholder.
        if (uri == null) {
            try {
                setImage("", MessageUtils.readBitmap(getContext(), R.drawable.esms_ic_missing_thumbnail_picture));
            } catch (java.lang.OutOfMemoryError e) {
                Log.e(TAG, "setImage(Uri): out of memory: ", e);
            } catch (Exception e) {
            	 Log.e(TAG, "setImage(uri) error." + e);
			}
            return;
        }

        InputStream input = null;
        Bitmap bitmap = null;
        try {
            try {
                // A missing file, or content that cannot be decoded, leaves the bitmap null, and
                // null is still passed to setImage.
                input = getContext().getContentResolver().openInputStream(uri);

                if (input != null) {
                	  bitmap = BitmapFactory.decodeStream(input);
                }
            } catch (FileNotFoundException e) {
                // Ignore

            } finally {
                // Closing in finally releases the stream even when decoding fails; an IOException
                // from close is caught by the outer handler and logged.
                if (input != null) {
                    input.close();
                }
            }

            setImage("", bitmap);
        } catch (java.lang.OutOfMemoryError e) {
            Log.e(TAG, "setImage(Uri): out of memory: ", e);
        } catch (Exception e) {
        	 Log.e(TAG, "setImage(uri) error." + e);
		}
    }

    @Override
    public void setImageRegionFit(String fit) {
    }

    @Override
    public void setImageVisibility(boolean visible) {
    }

    @Override
    public void setText(String name, String text) {
    }

    @Override
    public void setTextVisibility(boolean visible) {
    }

    @Override
    public void setVideo(String name, Uri video) {
    }

    @Override
    public void setVideoVisibility(boolean visible) {
    }

    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {
    }

    @Override
    public void pauseAudio() {
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void seekAudio(int seekTo) {
    }

    @Override
    public void seekVideo(int seekTo) {
    }

    @Override
    public void startAudio() {
    }

    @Override
    public void startVideo() {
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void stopVideo() {
    }
}
