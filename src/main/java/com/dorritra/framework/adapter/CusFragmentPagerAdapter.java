/*
 * Feeds a fixed set of fragments to a pager and builds a matching tab strip. Setters store
 * settings and return the adapter so they can be chained. initTabs then creates a navigator whose
 * anonymous adapter draws one colored title per entry in mTitlesList and a line indicator, binds
 * the strip to the pager, and installs this adapter on the pager. The page count comes from the
 * fragment array and the tab count from the title list, so the two are sized independently. As a
 * page-change listener, it calls onResume on the fragment of the page being shown.
 */
package com.dorritra.framework.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorritra.framework.R;
import com.dorritra.framework.utils.ScreenUtil;
import com.dorritra.framework.view.CusTabLayout;
import com.dorritra.framework.view.CusViewPager;
import com.dorritra.framework.view.tablayout.CommonNavigator;
import com.dorritra.framework.view.tablayout.apdater.CommonNavigatorAdapter;
import com.dorritra.framework.view.tablayout.help.ViewPagerHelper;
import com.dorritra.framework.view.tablayout.indicators.LinePagerIndicator;
import com.dorritra.framework.view.tablayout.interfaces.IPagerIndicator;
import com.dorritra.framework.view.tablayout.interfaces.IPagerTitleView;
import com.dorritra.framework.view.tablayout.titles.ColorTransitionPagerTitleView;

import java.util.ArrayList;
import java.util.List;

public class CusFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private Fragment[] mFragments;
    private String[] mTitles;
    private FragmentManager mFragment;
    /**
     * Set by initTabs and read by onRefresh, so onRefresh needs initTabs to have run first.
     */
    private CusViewPager mViewPager;
    private int mLinePagerIndicator = -256;
    //是否显示导航栏底部的分隔线
    private boolean mIndicatorBottomDivider;
    private boolean mLineIndicatorMode = false;
    private boolean isShowIndicator = true;
    private Bundle mBundle;
    private int mLineHeight;
    private int mRoundRadius = 4;
    /**
     * Index of the last selected page, or -1 until onPageSelected first runs; while it is -1,
     * onPageScrolled also resumes fragments.
     */
    private int mSelected = -1;
    private ArrayList mTitlesList;
    /**
     * Title text size passed to each title view; zero or below keeps the view's default size.
     */
    private int textSize = 0;
    /**
     * Kept so that setTitles(ArrayList) can tell the tab strip to rebuild after initTabs; null
     * before that.
     */
    private CommonNavigatorAdapter commonNavigatorAdapter;

    public CusFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.mFragment = fm;
    }

    /**
     * The varargs array itself is stored, so a caller passing an array shares it with the adapter.
     */
    public CusFragmentPagerAdapter setFragment(Fragment... mFragments) {
        this.mFragments = mFragments;
        return this;
    }

    /**
     * Copies the list into a new array, so later changes to the list do not change the pages.
     */
    public CusFragmentPagerAdapter setFragment(List<? extends Fragment> mFragments) {
        int size = mFragments.size();
        this.mFragments = new Fragment[size];
        for (int i = 0; i < size; i++)
            this.mFragments[i] = mFragments.get(i);
        return this;
    }

    public CusFragmentPagerAdapter setTitles(String... mTitles) {
        this.mTitles = mTitles;
        return this;
    }

    /**
     * The title list is read by getPageTitle and the tab strip; if the tabs already exist they are
     * asked to refresh, otherwise the list is read when initTabs builds them.
     */
    public CusFragmentPagerAdapter setTitles(ArrayList<String> mTitlesList) {
        this.mTitlesList = mTitlesList;
        if (commonNavigatorAdapter != null) {
            commonNavigatorAdapter.notifyDataSetChanged();
        }
        return this;
    }

    public CusFragmentPagerAdapter setTitleSize(int size) {
        this.textSize = size;
        return this;
    }


    public CusFragmentPagerAdapter setBundle(Bundle mBundle) {
        this.mBundle = mBundle;
        return this;
    }


    /**
     * Read only inside initTabs, so it must be called before initTabs to take effect.
     */
    public CusFragmentPagerAdapter setIndicatorBottomDivider(boolean mIndicatorBottomDivider) {
        this.mIndicatorBottomDivider = mIndicatorBottomDivider;
        return this;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Returns null when there is no title list or when position is past its end, e.g. position
        // 3 with three titles.
        if (mTitlesList == null || mTitlesList.size() < 0 || position >= mTitlesList.size())
            return null;
        return mTitlesList.get(position).toString();
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragments[position];
        // A set Bundle becomes the arguments of each fragment that has none, with the same Bundle
        // instance going to each; fragments with their own arguments keep them.
        if (mBundle != null) {
            if (null == fragment.getArguments()) {
                fragment.setArguments(mBundle);
            }
        }
        return fragment;
    }


    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.length;
    }


    public CusFragmentPagerAdapter initTabs(Context context, CusTabLayout tabLayout, CusViewPager vp) {
        return initTabs(context, tabLayout, vp, false);
    }

    public CusFragmentPagerAdapter initTabs(Context context, CusTabLayout tabLayout, CusViewPager vp, boolean mIsAdjustMode) {
        // Default line height is 2dp in pixels, unless setLineHeight gave a nonzero value.
        if (mLineHeight == 0)
            mLineHeight = ScreenUtil.dip2px(context, 2f);
        mViewPager = vp;
        tabLayout.setBackgroundColor(Color.WHITE);
        CommonNavigator commonNavigator = new CommonNavigator(context);
        commonNavigator.setAdjustMode(mIsAdjustMode);
        commonNavigator.setShowBottomDivider(mIndicatorBottomDivider);
        // These methods read the adapter's fields whenever the navigator calls them, so textSize,
        // colors and indicator settings are taken at that time, not when initTabs runs.
        commonNavigator.setAdapter(commonNavigatorAdapter = new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTitlesList != null ? mTitlesList.size() : 0;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int i) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(ContextCompat.getColor(context, R.color.text_9));
                colorTransitionPagerTitleView.setSelectedColor(Color.BLACK);
                if (textSize > 0) colorTransitionPagerTitleView.setTextSize(textSize);
                if (mTitlesList != null && mTitlesList.size() >= i) {
                    colorTransitionPagerTitleView.setText(mTitlesList.get(i).toString());
                    colorTransitionPagerTitleView.getPaint().setFakeBoldText(true);
                }
                // Tapping a title jumps the pager to the page with the same index.
                colorTransitionPagerTitleView.setOnClickListener(v -> vp.setCurrentItem(i));
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // true passes mode 0 and false passes mode 1.
                linePagerIndicator.setMode(mLineIndicatorMode ? 0 : 1);
                linePagerIndicator.setColors(mLinePagerIndicator);
                linePagerIndicator.setRoundRadius(mRoundRadius);
                linePagerIndicator.setLineHeight(mLineHeight);
                // The indicator is built either way; when isShowIndicator is false, null is
                // returned in its place.
                return !isShowIndicator ? null : linePagerIndicator;
            }
        });
        tabLayout.setNavigator(commonNavigator);
        ViewPagerHelper.bind(tabLayout, vp);
        // The pager shows this adapter; one it already shows learns of the new fragments.
        if (vp.getAdapter() == this) notifyDataSetChanged(); else vp.setAdapter(this);
        return this;
    }

    public CusFragmentPagerAdapter setLinePagerIndicator(int mLinePagerIndicator) {
        this.mLinePagerIndicator = mLinePagerIndicator;
        return this;
    }

    public CusFragmentPagerAdapter setLineHeight(int mLineHeight) {
        this.mLineHeight = mLineHeight;
        return this;
    }

    public CusFragmentPagerAdapter setRoundRadius(int mRoundRadius) {
        this.mRoundRadius = mRoundRadius;
        return this;
    }

    public CusFragmentPagerAdapter setLineIndicatorMode(boolean mLineIndicatorMode) {
        this.mLineIndicatorMode = mLineIndicatorMode;
        return this;
    }

    public CusFragmentPagerAdapter setShowIndicator(boolean showIndicator) {
        isShowIndicator = showIndicator;
        return this;
    }

    /**
     * 刷新页面
     */
    public void onRefresh() {
        // Calls onResume directly on the fragment at the pager's current index; needs initTabs and
        // setFragment to have run.
        mFragments[mViewPager.getCurrentItem()].onResume();
    }

    public void onRemoveAllFragment() {
        // Clears the page array; getCount then reports zero and the page callbacks skip resuming.
        this.mFragments = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Resumes the fragment at position only while mSelected is still -1; after the first
        // onPageSelected, scrolling no longer triggers onResume.
        if (mSelected == -1) {
            if (mFragments != null)
                mFragments[position].onResume();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Recording the selection also stops onPageScrolled from resuming fragments; the selected
        // page's fragment is then resumed.
        mSelected = position;
        if (mFragments != null)
            mFragments[position].onResume();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
