/*
 * Serves as a LinearLayout title container that adds no behaviour of its own. After inflation it
 * looks up the notify_activity_title child and the context without storing either, so it lays out
 * like a plain LinearLayout.
 */
package com.android.MiEasyMode.EDial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.MiEasyMode.R;

public class EdialTitleView extends LinearLayout{
    
    public EdialTitleView(Context context) {
        super(context);
    }

    public EdialTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EdialTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    	TextView notifyActivityTitle = (TextView) findViewById(R.id.notify_activity_title);
    	Context context = getContext();
    }
 
}
