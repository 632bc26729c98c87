package com.dorritra.framework.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dorritra.framework.adapter.CusFragmentPagerAdapter;

/**
 * A ViewPager whose swiping can be turned off, and which builds its tabbed fragment adapter.
 */
public class CusViewPager extends ViewPager {
    private boolean scanScroll = true;

    public CusViewPager(Context context) {
        super(context);
    }

    public CusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Swiping between pages on (true) or off. */
    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    /** A fragment adapter for this pager that follows its page changes. */
    public CusFragmentPagerAdapter create(FragmentManager fm) {
        CusFragmentPagerAdapter adapter = new CusFragmentPagerAdapter(fm);
        addOnPageChangeListener(adapter);
        return adapter;
    }

    public void onDestory() {
        clearOnPageChangeListeners();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scanScroll && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scanScroll && super.onTouchEvent(ev);
    }
}
