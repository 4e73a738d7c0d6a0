/*
 * A two-state switch that keeps its own checked flag rather than CompoundButton's. It shows the
 * state by swapping between on and off background drawables. A touch release flips the state while
 * the switch is enabled and then calls the registered listener with the new value. setChecked
 * changes the state and look without notifying the listener.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.android.MiEasyMode.R;

public class P3Switch extends CompoundButton {
    /**
     * isChecked returns this flag, so the check state inherited from CompoundButton is not
     * consulted.
     */
    private boolean mChecked;
    private Context mContext;
    private Paint mPaint;
    private Drawable mThumbDrawable;
    private Resources mResources;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    

    public P3Switch(Context context) {
        this(context, null);
    }

    public P3Switch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public P3Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        this.mResources = this.mContext.getResources();
        // Applies the off background at construction.
        this.setChecked(false);
        this.configPaint();
    }
    
    private void configPaint() {
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
    }
    
    @Override
	public boolean isChecked() {
        return this.mChecked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Every event is consumed, even when the switch is disabled, and only ACTION_UP toggles,
    	// so one tap gives exactly one toggle.
    	if (this.isEnabled()){
    	switch (event.getAction()) {
        	case MotionEvent.ACTION_UP:
        			setChecked(!mChecked);
        			if(this.mOnCheckedChangeListener != null){
        				mOnCheckedChangeListener.onCheckedChanged(this, this.mChecked);
        				
        			}
               break;
    	}
      }
    	return true;
    }

	@Override
	public void setChecked(boolean checked) {
		 this.mChecked = checked;
	     if (this.mChecked) {
	    	 setBackgroundResource(R.drawable.lock_switch_on_bg);
	     } else {
	    	 setBackgroundResource(R.drawable.lock_switch_off_bg);
	     }
	     postInvalidate();
	}

    /**
     * Stored in this class's own field, which only onTouchEvent reads.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }
}
