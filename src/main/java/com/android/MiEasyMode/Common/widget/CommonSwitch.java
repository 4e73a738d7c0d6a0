/*
 * A CompoundButton drawn as a track holding a sliding thumb, placed at the right edge of the view,
 * with an on or off label drawn inside the track. onMeasure builds the label layouts and sizes the
 * switch from the thumb, the text and the padding. onLayout places the switch rectangle by
 * vertical gravity and snaps the thumb to the checked end. onDraw paints the track, the thumb and
 * the label from that state. A touch that lands on the thumb arms a drag. Movement past the touch
 * slop moves mThumbPosition between 0 and the scroll range, and on release a fling or the halfway
 * point picks the new state. setChecked and onLayout both reset mThumbPosition.
 */
package com.android.MiEasyMode.Common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.R;

public class CommonSwitch extends CompoundButton {
   private static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
   private static final int DISABLE_ALPHA = 127;
   private static final int MONOSPACE = 3;
   private static final int NO_ALPHA = 255;
   private static final int SANS = 1;
   private static final int SERIF = 2;
   /**
    * IDLE means no thumb gesture. DOWN means the finger landed on the thumb but has not yet moved
    * past the slop. DRAGGING means the thumb follows the finger.
    */
   private static final int TOUCH_MODE_DOWN = 1;
   private static final int TOUCH_MODE_DRAGGING = 2;
   private static final int TOUCH_MODE_IDLE = 0;
   private Layout mOffLayout;
   private Layout mOnLayout;
   private int mMinFlingVelocity;
   private Context mContext;
   private int mSwitchBottom;
   private int mSwitchHeight;
   private int mSwitchLeft;
   private int mSwitchMinWidth;
   private int mSwitchPadding;
   private int mSwitchRight;
   private int mSwitchTop;
   private int mSwitchWidth;
   private ColorStateList mTextColors;
   private TextPaint mTextPaint;
   /**
    * The thumb's offset in pixels from mSwitchLeft: 0 when off, getThumbScrollRange() when on, and
    * anything in between while dragging.
    */
   private float mThumbPosition;
   private Drawable mThumbDrawable;
   private int mThumbTextPadding;
   private int mThumbWidth;
   private Drawable mTrackDrawable;
   private int mTouchMode;
   private int mTouchSlop;
   private float mTouchX;
   private float mTouchY;
   /**
    * Obtained once per view and fed every touch event, so fling speed is known when a drag ends.
    */
   private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
   private CharSequence mTextOn;
   private CharSequence mTextOff;

   public CommonSwitch(Context context) {
      this(context, null);
      this.mContext = context;
   }

   public CommonSwitch(Context context, AttributeSet attrs) {
      this(context, attrs, R.attr.switchStyle);
      this.mContext = context;
   }

   public CommonSwitch(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.mContext = context;
      this.mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
       // A default label size in pixels. A switchTextAppearance with a nonzero, different textSize
       // replaces it.
       this.mTextPaint.setTextSize(66.0f);
       this.mTextPaint.density = this.getResources().getDisplayMetrics().density;


      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CommonSwitch, defStyle, 0);
      this.mThumbDrawable = array.getDrawable(R.styleable.CommonSwitch_thumb);
      this.mTrackDrawable = array.getDrawable(R.styleable.CommonSwitch_track);
      this.mTextOn = array.getText(R.styleable.CommonSwitch_textOn);
      this.mTextOff = array.getText(R.styleable.CommonSwitch_textOff);
      this.mThumbTextPadding = array.getDimensionPixelSize(R.styleable.CommonSwitch_thumbTextPadding, 0);
      this.mSwitchMinWidth = array.getDimensionPixelSize(R.styleable.CommonSwitch_switchMinWidth, 0);
      this.mSwitchPadding = array.getDimensionPixelSize(R.styleable.CommonSwitch_switchPadding, 0);
      int appearanceId = array.getResourceId(R.styleable.CommonSwitch_switchTextAppearance, 0);
      if(appearanceId != 0) {
         this.setSwitchTextAppearance(context, appearanceId);
      }

      // All styled attributes are read before recycling; setSwitchTextAppearance reads its own
      // TypedArray.
      array.recycle();
      ViewConfiguration configuration = ViewConfiguration.get(context);
      this.mTouchSlop = configuration.getScaledTouchSlop();
      this.mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
      this.refreshDrawableState();
      // The switch width is still 0 at this point, so the thumb position becomes 0. onLayout sets
      // it again once the view is sized.
      this.setChecked(this.isChecked());
   }

   /**
    * Sets the state directly, so the thumb jumps to its end on the next draw.
    */
   private void animateThumbToCheckedState(boolean newCheckedState) {
      this.setChecked(newCheckedState);
   }

   /**
    * Sends CompoundButton a cancelled copy of the event so that the release ending a drag is not
    * also handled as a click that toggles the state.
    */
   private void cancelSuperTouch(MotionEvent event) {
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancel);
      cancel.recycle();
   }

   private boolean getTargetCheckedState() {
      // The halfway rule. With a range of 90, positions of 45 and up mean on. Integer division
      // rounds down, so a range of 91 also splits at 45.
      return this.mThumbPosition >= this.getThumbScrollRange() / 2;
   }

   private int getThumbScrollRange() {
      // Gives 0 when there is no track. For example, a 150 px switch with a 60 px thumb gives 90.
      return this.mTrackDrawable == null ? 0 : this.mSwitchWidth - this.mThumbWidth;
   }

   private boolean hitThumb(float x, float y) {
      // The hit box grows by the slop on the left, top and bottom, while its right side stays at
      // the thumb's right edge. With slop 8, mSwitchLeft 100, position 0 and thumb 60, x must lie
      // strictly between 92 and 160.
      int thumbTop = this.mSwitchTop - this.mTouchSlop;
      int thumbLeft = this.mSwitchLeft + (int)(this.mThumbPosition + 0.5F) - this.mTouchSlop;
      int thumbRight = thumbLeft + this.mThumbWidth + this.mTouchSlop;
      int thumbBottom = this.mSwitchBottom + this.mTouchSlop;
      return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
   }

   private Layout makeLayout(CharSequence text) {
      // The width is the text's own desired width rounded up, so each label is laid out at its
      // natural width.
      return new StaticLayout(text, this.mTextPaint, (int)Math.ceil(Layout.getDesiredWidth(text, this.mTextPaint)), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
   }

   private void stopDrag(MotionEvent event) {
      boolean commitChange = true;
      this.mTouchMode = TOUCH_MODE_IDLE;
      // A change is committed only on ACTION_UP while enabled. A cancel, or a disabled view, snaps
      // the thumb back to the current state.
      if(event.getAction() == MotionEvent.ACTION_UP && this.isEnabled() == commitChange) {
         commitChange = true;
      } else {
         commitChange = false;
      }

      this.cancelSuperTouch(event);
      if(commitChange) {
         // Velocity is measured in pixels per second. A fling faster than the minimum fling
         // velocity picks on when it moves right and off when it moves left; otherwise the halfway
         // rule decides.
         this.mVelocityTracker.computeCurrentVelocity(1000);
         float xVelocity = this.mVelocityTracker.getXVelocity();
         boolean newState;
         if(Math.abs(xVelocity) > this.mMinFlingVelocity) {
            newState = commitChange;
            if(xVelocity > 0.0F) {
               ;
            } else {
               newState = false;
            }
         } else {
            newState = this.getTargetCheckedState();
         }

         this.animateThumbToCheckedState(newState);
      } else {
         this.animateThumbToCheckedState(this.isChecked());
      }

   }

   /**
    * Adds the current label text and returns false.
    */
   public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
      AppLog.d("MaxDebug","dispatchPopulateAccessibilityEvent");
      // populateAccessibilityEvent reads the cached label layouts, so it relies on onMeasure
      // having run since the last setTextOn or setTextOff.
      populateAccessibilityEvent(event);
      return false;
   }

   protected void drawableStateChanged() {
      super.drawableStateChanged();
      int[] drawableState = this.getDrawableState();
      if(this.mThumbDrawable != null) {
         // Passes the view's pressed, checked and enabled states to both drawables so their state
         // lists can change their look.
         this.mThumbDrawable.setState(drawableState);
      }

      if(this.mTrackDrawable != null) {
         this.mTrackDrawable.setState(drawableState);
      }

      this.invalidate();
   }

   public int getCompoundPaddingRight() {
      // Reserves room for the switch to the right of the button's own text, adding the switch
      // padding only when that text exists. With super 10, width 150 and padding 16, this gives
      // 176 with text and 160 without.
      int padding = super.getCompoundPaddingRight() + this.mSwitchWidth;
      int result = padding;
      if(!TextUtils.isEmpty(this.getText())) {
         result = padding + this.mSwitchPadding;
      }

      return result;
   }

   public CharSequence getTextOff() {
      return this.mTextOff;
   }

   public CharSequence getTextOn() {
      return this.mTextOn;
   }

   protected int[] onCreateDrawableState(int extraSpace) {
      // One extra slot is requested so the checked state can be merged in.
      int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
      if(this.isChecked()) {
         mergeDrawableStates(drawableState, CHECKED_STATE_SET);
      }

      return drawableState;
   }

   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int left = this.mSwitchLeft;
      int top = this.mSwitchTop;
      int right = this.mSwitchRight;
      int bottom = this.mSwitchBottom;
      this.mTrackDrawable.setBounds(left, top, right, bottom);
      this.mTrackDrawable.draw(canvas);
      // The thumb position is rounded to the nearest pixel. Track and thumb are both drawn without
      // null checks, so both attributes must be set.
      int thumbLeft = left + (int)(this.mThumbPosition + 0.5F);
      this.mThumbDrawable.setBounds(thumbLeft, top, thumbLeft + this.mThumbWidth, bottom);
      this.mThumbDrawable.draw(canvas);
      canvas.save();
      if(this.mTextColors != null) {
         this.mTextPaint.setColor(this.mTextColors.getColorForState(this.getDrawableState(), this.mTextColors.getDefaultColor()));
      }

      this.mTextPaint.drawableState = this.getDrawableState();
      Layout textLayout;
      // The label follows the halfway rule, so it flips partway through a drag.
      if(this.getTargetCheckedState()) {
         textLayout = this.mOnLayout;
      } else {
         textLayout = this.mOffLayout;
      }

      int textX;
      if(this.getTargetCheckedState()) {
         // The on label is centred in the space left of the thumb, but no nearer the edge than
         // mThumbTextPadding. With width 150, thumb 60, text 40 and padding 8, the result is
         // max(8, 25) = 25.
         textX = Math.max(this.mThumbTextPadding, (this.mSwitchRight - this.mSwitchLeft - this.mThumbWidth - textLayout.getWidth()) / 2);
      } else {
         // The off label is centred in the space right of the thumb, but must end at least
         // mThumbTextPadding before the right edge. With the same numbers, the result is min(102,
         // 85) = 85.
         textX = Math.min(this.mSwitchRight - this.mSwitchLeft - this.mThumbTextPadding - textLayout.getWidth(), (this.mSwitchRight - this.mSwitchLeft - this.mThumbWidth - textLayout.getWidth()) / 2 + this.mThumbWidth);
      }

      int textY = this.mTrackDrawable.getIntrinsicHeight() / 2 - textLayout.getHeight() / 2;
      // The label is centred against the track's intrinsic height and then raised by 4 px. save
      // and restore undo this translation.
      canvas.translate(left + textX, top + textY - 4);
      textLayout.draw(canvas);
      canvas.restore();
   }

   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      float thumbPosition;
      if(this.isChecked()) {
         // Every layout snaps the thumb to the end that matches the checked state.
         thumbPosition = this.getThumbScrollRange();
      } else {
         thumbPosition = 0.0F;
      }

      this.mThumbPosition = thumbPosition;
      // The switch sits flush against the right padding, mSwitchWidth wide.
      int switchRight = this.getWidth() - this.getPaddingRight();
      int switchLeft = switchRight - this.mSwitchWidth;
      int switchTop;
      int switchBottom;
      switch(this.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
      case Gravity.CENTER_VERTICAL:
         // With paddings 0, height 100 and switch height 40, the top is 50 - 20 = 30 and the
         // bottom is 70.
         switchTop = (this.getPaddingTop() + this.getHeight() - this.getPaddingBottom()) / 2 - this.mSwitchHeight / 2;
         switchBottom = switchTop + this.mSwitchHeight;
         break;
      case Gravity.BOTTOM:
         switchBottom = this.getHeight() - this.getPaddingBottom();
         switchTop = switchBottom - this.mSwitchHeight;
         break;
      default:
         switchTop = this.getPaddingTop();
         switchBottom = switchTop + this.mSwitchHeight;
      }

      this.mSwitchLeft = switchLeft;
      this.mSwitchTop = switchTop;
      this.mSwitchBottom = switchBottom;
      this.mSwitchRight = switchRight;
   }

   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      View.MeasureSpec.getMode(widthMeasureSpec);
      View.MeasureSpec.getMode(heightMeasureSpec);
      View.MeasureSpec.getSize(widthMeasureSpec);
      View.MeasureSpec.getSize(heightMeasureSpec);
      // Layouts are built lazily from the current labels and cached until a text setter drops
      // them.
      if(this.mOnLayout == null) {
         this.mOnLayout = this.makeLayout(this.mTextOn);
      }

      if(this.mOffLayout == null) {
         this.mOffLayout = this.makeLayout(this.mTextOff);
      }

      int maxTextWidth = Math.max(this.mOnLayout.getWidth(), this.mOffLayout.getWidth());
      // The switch width is the thumb plus the widest label plus the padding, raised to the
      // minimum width. With thumb 60, labels 40 and 50, and padding 8, the width is 118, or 150
      // when switchMinWidth is 150.
      int switchWidth = Math.max(this.mSwitchMinWidth, this.mThumbDrawable.getIntrinsicWidth() + (maxTextWidth + this.mThumbTextPadding));
      int switchHeight = this.mTrackDrawable.getIntrinsicHeight();
      this.mThumbWidth = this.mThumbDrawable.getIntrinsicWidth();
      this.mSwitchWidth = switchWidth;
      this.mSwitchHeight = switchHeight;
      // mSwitchWidth is set before super.onMeasure so that TextView measuring, which reads
      // getCompoundPaddingRight, sees the new width.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // The view is never measured shorter than the track.
      if(this.getMeasuredHeight() < switchHeight) {
         this.setMeasuredDimension(this.getMeasuredWidth(), switchHeight);
      }

   }

   public boolean onTouchEvent(MotionEvent event) {
      // Every event goes to the velocity tracker, including ones that are not part of a drag.
      this.mVelocityTracker.addMovement(event);
      int action = event.getActionMasked();
      AppLog.d("MaxDebug", "MotionEvent : " + action);
      switch (action) {
          case MotionEvent.ACTION_DOWN:
              AppLog.d("MaxDebug", "MotionEvent.ACTION_DOWN");
              float rawX = event.getX();
              float rawY = event.getY();
              // A down event arms a drag only when enabled and on the thumb. It still falls
              // through to super so press feedback and clicks work.
              if (isEnabled() && hitThumb(rawX, rawY)) {
                  AppLog.d("MaxDebug", "Enable in widget rect");
                  this.mTouchMode = TOUCH_MODE_DOWN;
                  this.mTouchX = rawX;
                  this.mTouchY = rawY;
              }
              break;
          case MotionEvent.ACTION_MOVE:
              AppLog.d("MaxDebug", "MotionEvent.ACTION_MOVE");
              switch (mTouchMode) {
                  case TOUCH_MODE_IDLE:
                      return super.onTouchEvent(event);
                  case TOUCH_MODE_DOWN: {
                      AppLog.d("MaxDebug", "TOUCH_MODE_DOWN:mTouchSlop = " + mTouchSlop);
                      final float x = event.getX();
                      final float y = event.getY();
                      // Movement past the slop on either axis starts a drag. The parent is then
                      // told not to intercept, so scrolling containers do not take the gesture.
                      if (Math.abs(x - mTouchX) > mTouchSlop || Math.abs(y - mTouchY) > mTouchSlop) {
                          mTouchMode = TOUCH_MODE_DRAGGING;
                          getParent().requestDisallowInterceptTouchEvent(true);
                          mTouchX = x;
                          mTouchY = y;
                          return true;
                      }
                      break;
                  }
                  case TOUCH_MODE_DRAGGING: {
                      AppLog.d("MaxDebug", "TOUCH_MODE_DRAGGING");
                      final float x = event.getX();
                      final float dx = x - mTouchX;
                      // The new position is clamped to [0, range]. For example, position 30 with
                      // dx 80 and range 90 gives 90.
                      float newPos = Math.max(0, Math.min(mThumbPosition + dx, getThumbScrollRange()));
                      if (newPos != mThumbPosition) {
                          mThumbPosition = newPos;
                          mTouchX = x;
                          invalidate();
                      }
                      return true;
                  }
              }
              break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
              AppLog.d("MaxDebug", "MotionEvent.ACTION_UP|ACTION_CANCEL");
              // A drag ends in stopDrag and is consumed. Any other release resets the mode and the
              // tracker, then lets super handle the click.
              if (mTouchMode == TOUCH_MODE_DRAGGING) {
                  stopDrag(event);
                  return true;
              }
              mTouchMode = TOUCH_MODE_IDLE;
              mVelocityTracker.clear();
              break;
      }
      return super.onTouchEvent(event);
   }

   public void populateAccessibilityEvent(AccessibilityEvent event) {
      if(this.isChecked()) {
        CharSequence text = this.mOnLayout.getText();
        // An empty label falls back to the platform-style on or off string.
        text = TextUtils.isEmpty(text) ?
                this.mContext.getString(R.string.switch_on) :
                text;
        event.getText().add(text);
      } else {
        CharSequence text = this.mOffLayout.getText();
        text = TextUtils.isEmpty(text) ?
                this.mContext.getString(R.string.switch_off) :
                text;
        event.getText().add(text);
      }

   }

   public void setChecked(boolean checked) {
      super.setChecked(checked);
      int position;
      if(checked) {
         // The thumb snaps to the end that matches the new state.
         position = this.getThumbScrollRange();
      } else {
         position = 0;
      }

      float thumbPosition = position;
      this.mThumbPosition = thumbPosition;
      this.invalidate();
   }

   public void setSwitchTextAppearance(Context context, int resid) {
      this.mContext = context;
      TypedArray appearance = context.obtainStyledAttributes(resid, R.styleable.SwitchTextAppearance);
      ColorStateList colors = appearance.getColorStateList(R.styleable.SwitchTextAppearance_textColor);
      if(colors != null) {
         this.mTextColors = colors;
      } else {
         // Without a colour in the appearance, the button's own text colours are used.
         this.mTextColors = this.getTextColors();
      }

      int textSize = appearance.getDimensionPixelSize(R.styleable.SwitchTextAppearance_textSize, 0);
      // A nonzero size that differs from the current one triggers a relayout.
      if(textSize != 0 && textSize != this.mTextPaint.getTextSize()) {
         this.mTextPaint.setTextSize(textSize);
         this.requestLayout();
      }

      appearance.recycle();
   }

   public void setTextOff(CharSequence textOff) {
      this.mTextOff = textOff;
      // The cached layout is dropped so the next onMeasure rebuilds it from the new text.
      this.mOffLayout = null;
      this.requestLayout();
   }

   public void setTextOn(CharSequence textOn) {
      this.mTextOn = textOn;
      // The cached layout is dropped for the same reason.
      this.mOnLayout = null;
      this.requestLayout();
   }

   protected boolean verifyDrawable(Drawable who) {
      boolean result;
      // Accepting the thumb and track lets these drawables invalidate and animate through this
      // view.
      if(super.verifyDrawable(who) || who == this.mThumbDrawable || who == this.mTrackDrawable) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
