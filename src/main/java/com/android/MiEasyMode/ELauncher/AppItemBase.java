/*
 * A RelativeLayout whose XML attributes decide what it shows. itemType selects which layout is
 * inflated into it, and isVariable is reported back through isVariableItem. itemImage is kept for
 * setImageResource to use as the background, instead of being drawn at construction.
 */
package com.android.MiEasyMode.ELauncher;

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
	
	private int mItemType;
	private boolean mIsMutable;
	private Drawable mItemImage = null;
	
	public String mItemID_Key = null;
	
	
    public AppItemBase(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Defaults: the mutable flag true, the item type ITEM_APP.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppItemBase);

        mItemType = a.getInteger(R.styleable.AppItemBase_itemType, ITEM_APP);

        AppLog.e("lll", "--------------mItemType=" + mItemType);
        
        mIsMutable = a.getBoolean(R.styleable.AppItemBase_isVariable, true);
        
        // This is null when itemImage is not set in XML; setImageResource(true) then sets a null
        // background, which removes any background.
        mItemImage = a.getDrawable(R.styleable.AppItemBase_itemImage);

       
        // All attribute values are read before this line, since the TypedArray must not be used
        // once it is recycled.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only ITEM_APP and ITEM_CONTACT inflate anything; any other itemType leaves this layout
        // with no children.
        if(mItemType == ITEM_APP)
        {
        	inflater.inflate(R.layout.launcher_desktop_item_app, this);
        }
        else if(mItemType ==ITEM_CONTACT )
        {
        	inflater.inflate(R.layout.launcher_desktop_item_contact, this);
        }
    }
    
    public int getItemType()
    {
    	return mItemType;
    }
    
    public boolean isVariableItem()
    {
    	return mIsMutable;
    }

    public void setImageResource(boolean isRecent)
    {
    	// Passing false uses the shared purple selector resource instead of this item's own image.
    	if(isRecent)
    	{
    		setBackgroundDrawable(mItemImage);
    	}
    	else
    	{
    		setBackgroundResource(R.drawable.launcher_purple_selector);
    	}
    }
    
}
