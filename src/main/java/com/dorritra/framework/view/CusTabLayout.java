/*
 * Hosts one CommonNavigator tab strip that fills the frame, and passes pager scroll and selection
 * events on to it. Until setNavigator has run, the forwarding methods do nothing.
 */
package com.dorritra.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorritra.framework.view.tablayout.CommonNavigator;

/**
 * Holds the tab strip (a CommonNavigator) of a paged screen.
 */
public class CusTabLayout extends FrameLayout {
    private CommonNavigator navigator;

    public CusTabLayout(Context context) {
        super(context);
    }

    public CusTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonNavigator getNavigator() {
        return navigator;
    }

    public void setNavigator(CommonNavigator navigator) {
        // Clears any earlier navigator, so the frame only ever holds the current one.
        removeAllViews();
        this.navigator = navigator;
        addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onPageScrolled(int position, float positionOffset) {
        if (navigator != null) navigator.onPageScrolled(position, positionOffset);
    }

    public void onPageSelected(int position) {
        if (navigator != null) navigator.onPageSelected(position);
    }
}
