/*
 * A desktop tile whose kind comes from XML attributes. The constructor reads an item type, a
 * mutable flag and an image, then inflates one matching child layout into itself. Callers can then
 * read the type, the contact type and the flag, and switch the background between the XML image
 * and a fixed selector.
 */
package com.android.MiEasyMode.ELauncher2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

public class AppItemBase extends RelativeLayout {

    public static final int ITEM_APP = 0;
    public static final int ITEM_CONTACT = 1;
    public static final int ITEM_CONTACT_21 = 21;
    public static final int ITEM_CONTACT_12 = 12;

    /**
     * Stays 0 unless the item type is ITEM_CONTACT_21 or ITEM_CONTACT_12, so plain ITEM_CONTACT
     * also reports 0.
     */
    private int contactType = 0;

    private int mItemType;
    private boolean mIsMutable;
    private Drawable mItemImage = null;
    public String mItemID_Key = null;

    public AppItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AppItemBase);
        mItemType = a.getInteger(R.styleable.AppItemBase_itemType, ITEM_APP);
        AppLog.e("lll", "--------------mItemType=" + mItemType);
        // Defaults to true when the attribute is absent.
        mIsMutable = a.getBoolean(R.styleable.AppItemBase_isVariable, true);
        mItemImage = a.getDrawable(R.styleable.AppItemBase_itemImage);
        // Must follow the last read, because the TypedArray must not be used after it is recycled.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An itemType other than 0, 1, 21 or 12 inflates nothing and leaves the layout empty.
        if (mItemType == ITEM_APP) {
            inflater.inflate(R.layout.launcher2_desktop_item_app, this);
        } else if (mItemType == ITEM_CONTACT) {
            inflater.inflate(R.layout.launcher2_desktop_item_contact, this);
        }
        else if(mItemType==ITEM_CONTACT_21)
        {
        	inflater.inflate(R.layout.launcher_desktop_item21_contact, this);
        	contactType=ITEM_CONTACT_21;
        }
        else if(mItemType==ITEM_CONTACT_12)
        {
        	inflater.inflate(R.layout.launcher_desktop_item12_contact, this);
        	contactType=ITEM_CONTACT_12;
        }
    }

    public int getItemType()
    {
    	return mItemType;
    }
    
    public int getContactType()
    {
    	return contactType;
    }
    
    public boolean isVariableItem() {
        return mIsMutable;
    }

    public void setImageResource(boolean isNone) {
        // When true, this shows the itemImage drawable, which is null if the attribute was not
        // set.
        if (isNone) {
            setBackgroundDrawable(mItemImage);
        } else {
            setBackgroundResource(R.drawable.launcher_purple_selector);
        }
    }

}
