package com.android.MiEasyMode.EDial;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;

import com.android.MiEasyMode.Common.app.AppLog;

/**
 * Custom ImageButton acts as a numeric keypad button for Dialpad.
 */
public class DialpadButton extends ImageButton {

    /**
     * The callback after pressing/releasing a dialpad button.
     * */
    public interface OnPressedListener {

        /**
         * Called when the button is pressed/released.
         *
         * @param v View to process
         * @param pressed True when pressing, False when releasing
         */
        void onPressed(View v, boolean pressed);
    }

    private OnPressedListener mOnPressedListener;
    private String dialButtonText = "";
    private int dialButtonColor = 0;
    private float DialButtonTextsize = 0;
    private Rect mHoverBounds = new Rect();
    private AccessibilityManager mAccessibilityManager;

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initForAccessibility(context);
    }

    @SuppressWarnings("deprecation")
	private void initForAccessibility(Context context) {
        mAccessibilityManager = (AccessibilityManager)
                context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    @Override
	public boolean onHoverEvent(final MotionEvent event) {
        // Under touch exploration, clicks are disabled while hovering. A click is performed when
        // the finger leaves inside the padded bounds, and clickable is restored on exit.
        if (mAccessibilityManager.isEnabled() &&
                mAccessibilityManager.isTouchExplorationEnabled()) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                setClickable(false);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                if (mHoverBounds.contains((int) event.getX(), (int) event.getY())) {
                    performClick();
                }
                setClickable(true);
                break;
            }
        }

        return super.onHoverEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The hover bounds are the view minus its padding.
        mHoverBounds.left = getPaddingLeft();
        mHoverBounds.right = w - getPaddingRight();
        mHoverBounds.top = getPaddingTop();
        mHoverBounds.bottom = h - getPaddingBottom();
    }

    @Override
    public boolean performClick() {
        // With accessibility on, this simulates a press and release through setPressed so the
        // pressed listener gets both edges. It skips this if already pressed. The click then
        // goes on to the OnClickListener, which enters the key.
        if (mAccessibilityManager.isEnabled()) {
            if (!isPressed()) {
                setPressed(true);
                setPressed(false);
            }
        }
        return super.performClick();
    }

    public void setColor(int color){
        dialButtonColor = color;
    }

    /**
     * Assign the listener to call back.
     * @param listener OnPressedListener to set.
     */
    public void setOnPressedListener(OnPressedListener listener) {
    	AppLog.d("Dialpad", "CustomImageButton setOnPressedListener  in");
        mOnPressedListener = listener;
    }

    @Override
    public void setPressed(boolean isPressed) {
        super.setPressed(isPressed);
        // Every state change is forwarded, so listeners see both press and release.
        if (mOnPressedListener != null) {
            mOnPressedListener.onPressed(this, isPressed);
        }
    }

    public void setText(String text) {
        dialButtonText = text;
    }

    public void setTextSize(float textsize) {
        DialButtonTextsize = textsize;
    }
}
