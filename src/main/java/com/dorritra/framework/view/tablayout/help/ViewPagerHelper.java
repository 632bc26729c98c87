/*
 * Forwards a ViewPager's scroll offsets and page selections to a CusTabLayout.
 */
package com.dorritra.framework.view.tablayout.help;

import androidx.viewpager.widget.ViewPager;

import com.dorritra.framework.view.CusTabLayout;

/**
 * Makes a tab strip follow a ViewPager.
 */
public final class ViewPagerHelper {

    public static void bind(final CusTabLayout tabLayout, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The pixel offset is dropped; only the fraction toward the next page is passed
                // on.
                tabLayout.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.onPageSelected(position);
            }
        });
        // Syncs the tabs to the pager's current page at once, since the listener only reports
        // later changes.
        tabLayout.onPageSelected(viewPager.getCurrentItem());
    }
}
