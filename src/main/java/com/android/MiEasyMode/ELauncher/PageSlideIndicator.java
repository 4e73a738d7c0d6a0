/*
 * Marks the current page by giving one of three dot images the selected background and the other
 * two the normal one. Inflation first looks up the three child dots, then each screenChange
 * callback repaints them. A screen number outside 0 to 2 leaves the dots as they were.
 */
package com.android.MiEasyMode.ELauncher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

public class PageSlideIndicator extends LinearLayout implements TouchBase.OnScreenChangeListener {
	Context mContext;
	private static final String TAG = "OWL_PageIndicator";
	int mTotalPage = 0;
	int mCurPageNum = 0;
	ImageView mPageIndicator1 = null;
	ImageView mPageIndicator2 = null;
	ImageView mPageIndicator3 = null;
	Drawable mFocusDrawable;
	Drawable mNormalDrawable;
	
	public PageSlideIndicator(Context context) 
	{
		super(context);
		mContext = context;
	}
	/**
	 * Layout inflation uses this form, and it alone loads the two drawables that screenChange
	 * assigns.
	 */
	public PageSlideIndicator(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		mNormalDrawable = getResources().getDrawable(R.drawable.launcher_point_normal);
		mFocusDrawable = getResources().getDrawable(R.drawable.launcher_point_selected);
	}	
	public PageSlideIndicator(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = context;
	}
	

	@Override
	protected void onFinishInflate() 
	{
		// Runs once the children exist, so the layout must contain three ImageViews with these
		// ids.
		mPageIndicator1 = (ImageView)findViewById(R.id.pageIndicator1);
		mPageIndicator2 = (ImageView)findViewById(R.id.pageIndicator2);
		mPageIndicator3 = (ImageView)findViewById(R.id.pageIndicator3);
	}

	@Override
	public void screenChange(int screenNum, int screenCount) 
	{
		// Both values are stored, but only screenNum decides which dot gets mFocusDrawable.
		mTotalPage = screenCount;
		mCurPageNum = screenNum;
				
		AppLog.e("screenChange", "-----1------------curPage-"+screenNum); 
		// For example, screenNum 1 selects the second dot and resets the first and third to
		// normal.
		if(screenNum == 0)
		{
			mPageIndicator1.setBackgroundDrawable(mFocusDrawable);
			mPageIndicator2.setBackgroundDrawable(mNormalDrawable);
			mPageIndicator3.setBackgroundDrawable(mNormalDrawable);
		}
		else if(screenNum==1)
		{
			mPageIndicator1.setBackgroundDrawable(mNormalDrawable);
			mPageIndicator2.setBackgroundDrawable(mFocusDrawable);
			mPageIndicator3.setBackgroundDrawable(mNormalDrawable);
		}
		else if(screenNum==2)
		{
			mPageIndicator1.setBackgroundDrawable(mNormalDrawable);
			mPageIndicator2.setBackgroundDrawable(mNormalDrawable);
			mPageIndicator3.setBackgroundDrawable(mFocusDrawable);
		}
		AppLog.e("screenChange", "------2--------------"); 
		
	}
	
}
