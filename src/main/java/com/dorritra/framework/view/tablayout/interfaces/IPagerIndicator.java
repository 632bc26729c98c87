package com.dorritra.framework.view.tablayout.interfaces;

import android.view.View;

import java.util.List;

/**
 * The mark under the current tab (a View), following the pager's scroll.
 */
public interface IPagerIndicator {
    void onPositionDataProvide(List<View> titleViews);

    void onPageScrolled(int position, float positionOffset);
}
