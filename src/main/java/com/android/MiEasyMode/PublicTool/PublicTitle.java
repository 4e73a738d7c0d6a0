/*
 * A title bar that applies the application's theme, inflates the public_tool_title layout into
 * itself and forwards color and text to the TextView with id tv; each setter does nothing if that
 * view is missing from the layout.
 */
package com.android.MiEasyMode.PublicTool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.R;

public class PublicTitle extends FrameLayout {
    private LayoutInflater inflater;
    private FrameLayout mFrameLayout;
    private TextView mTextView;

    public PublicTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        context.setTheme(((LauncherApplication) (context.getApplicationContext())).getMyTheme());

        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // With this view as the root, the layout is attached as a child and inflate returns the
        // root, so mFrameLayout refers to this view itself.
        mFrameLayout = (FrameLayout) inflater.inflate(R.layout.public_tool_title, this);
        mTextView = (TextView) findViewById(R.id.tv);
    }

    public void setColor(int color) {
        if (mTextView != null) {
            mTextView.setTextColor(color);
        }
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setText(int id) {
        if (mTextView != null) {
            mTextView.setText(id);
        }
    }


    public void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

}
