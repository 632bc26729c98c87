// Stand-in for mcxtzhang SwipeDelMenuLayout: a row whose first child is the content and whose other children are menu buttons revealed by a side swipe.
package com.mcxtzhang.swipemenulib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeMenuLayout extends ViewGroup {
    /** The one open row in iOS mode: touching another row closes it first. */
    private static SwipeMenuLayout sOpen;

    private boolean mIos = true;
    private boolean mSwipeEnable = true;
    private boolean mLeftSwipe = true;
    private int mMenuWidth;
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;
    private final int mTouchSlop;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    /**
     * Only the framework attributes are read here; the library's own XML attributes for swipe, iOS
     * mode and left swipe are ignored, so those modes change only through the setters below.
     */
    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuLayout setIos(boolean ios) { mIos = ios; return this; }

    public SwipeMenuLayout setSwipeEnable(boolean swipeEnable) { mSwipeEnable = swipeEnable; return this; }

    public SwipeMenuLayout setLeftSwipe(boolean leftSwipe) { mLeftSwipe = leftSwipe; return this; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        mMenuWidth = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) continue;
            measureChild(menu, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            mMenuWidth += menu.getMeasuredWidth();
        }
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) return;
        View content = getChildAt(0);
        content.layout(0, 0, getMeasuredWidth(), content.getMeasuredHeight());
        int x = mLeftSwipe ? getMeasuredWidth() : 0;
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) continue;
            int w = menu.getMeasuredWidth();
            if (mLeftSwipe) {
                menu.layout(x, 0, x + w, menu.getMeasuredHeight());
                x += w;
            } else {
                menu.layout(x - w, 0, x, menu.getMeasuredHeight());
                x -= w;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnable) return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                if (mIos && sOpen != null && sOpen != this) sOpen.smoothClose();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the content of an open row closes it instead of clicking it.
                if (getScrollX() != 0 && isOnContent(ev.getX())) {
                    smoothClose();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnable) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                int min = mLeftSwipe ? 0 : -mMenuWidth, max = mLeftSwipe ? mMenuWidth : 0;
                scrollTo(Math.max(min, Math.min(max, getScrollX() + (int) (mLastX - ev.getX()))), 0);
                mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && Math.abs(getScrollX()) > mMenuWidth / 2) smoothOpen();
                else smoothClose();
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnContent(float x) {
        return mLeftSwipe ? x < getWidth() - mMenuWidth : x > mMenuWidth;
    }

    private void smoothOpen() {
        sOpen = this;
        scrollSmoothly(mLeftSwipe ? mMenuWidth : -mMenuWidth);
    }

    private void smoothClose() {
        if (sOpen == this) sOpen = null;
        scrollSmoothly(0);
    }

    private void scrollSmoothly(int toX) {
        ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), toX).setDuration(200);
        animator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sOpen == this) sOpen = null;
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }
}
