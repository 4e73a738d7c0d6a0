/*
 * A LinearLayout whose constructors pass straight to the superclass; after inflation it looks up
 * its title TextView by id.
 */
package com.android.MiEasyMode.EContacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.MiEasyMode.R;

public class ContactTitleView extends LinearLayout {

    public ContactTitleView(Context context) {
        super(context);
    }

    /**
     * The two-argument form delegates with a default style of 0.
     */
    public ContactTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView title = (TextView) findViewById(R.id.contact_activity_title);

        Context context = getContext();
    }

}
