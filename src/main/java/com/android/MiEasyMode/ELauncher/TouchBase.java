package com.android.MiEasyMode.ELauncher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.android.MiEasyMode.R;

/**
 * The paged desktop. Its children are the tiles, cellCountX by cellCountY to a page in the order
 * they are declared; a horizontal swipe moves one page, and each page change is reported to the
 * listener (the page indicator).
 */
public class TouchBase extends ViewGroup {

    public interface OnScreenChangeListener {
        void screenChange(int screenNum, int screenCount);
    }

    private final int mCellCountX;
    private final int mCellCountY;
    private int mCurrentScreen;
    private float mDownX;
    private final int mTouchSlop;
    private OnScreenChangeListener mListener;

    public TouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchBase);
        mCurrentScreen = a.getInt(R.styleable.TouchBase_defaultScreen, 0);
        mCellCountX = a.getInt(R.styleable.TouchBase_cellCountX, 2);
        mCellCountY = a.getInt(R.styleable.TouchBase_cellCountY, 2);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
        mListener = listener;
        listener.screenChange(mCurrentScreen, getScreenCount());
    }

    public int getScreenCount() {
        int perScreen = mCellCountX * mCellCountY;
        return (getChildCount() + perScreen - 1) / perScreen;
    }

    /** The page a tile stands on and its place in that page, from its order in the layout. */
    public int getScreenOf(View tile) {
        return indexOfChild(tile) / (mCellCountX * mCellCountY);
    }

    public int getIndexOf(View tile) {
        return indexOfChild(tile) % (mCellCountX * mCellCountY);
    }

    public void snapToScreen(int screen) {
        mCurrentScreen = Math.max(0, Math.min(screen, getScreenCount() - 1));
        scrollTo(mCurrentScreen * getWidth(), 0);
        if (mListener != null) {
            mListener.screenChange(mCurrentScreen, getScreenCount());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cellWidth = MeasureSpec.makeMeasureSpec(width / mCellCountX, MeasureSpec.EXACTLY);
        int cellHeight = MeasureSpec.makeMeasureSpec(height / mCellCountY, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellWidth, cellHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int cellWidth = width / mCellCountX;
        int cellHeight = (b - t) / mCellCountY;
        int perScreen = mCellCountX * mCellCountY;
        for (int i = 0; i < getChildCount(); i++) {
            int cell = i % perScreen;
            int left = (i / perScreen) * width + (cell % mCellCountX) * cellWidth;
            int top = (cell / mCellCountX) * cellHeight;
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
        }
        scrollTo(mCurrentScreen * width, 0);
    }

    /** A horizontal move past the touch slop is a swipe, taken from the tiles. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        }
        return ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > mTouchSlop) {
                snapToScreen(mCurrentScreen + (dx < 0 ? 1 : -1));
            }
        }
        return true;
    }
}
