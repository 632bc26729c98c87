/*
 * Feeds a list of fragments to a ViewPager and builds a matching tab strip above it. Callers chain
 * setFragment, setTitles and setBundle, then call initTabs. initTabs wires a CommonNavigator into
 * the CusTabLayout and binds it to the pager, and tab clicks set the pager's current item. Every
 * fragment returned by getItem is given the same Bundle as its arguments. As a page-change
 * listener the adapter calls onResume on the fragment for a page as it is scrolled to or selected,
 * and onRefresh does the same for the page now shown.
 */
package com.jalbetra.finechat.publish.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.tablayout.CommonNavigator
import com.dorritra.framework.view.tablayout.apdater.CommonNavigatorAdapter
import com.dorritra.framework.view.tablayout.help.ViewPagerHelper
import com.dorritra.framework.view.tablayout.indicators.LinePagerIndicator
import com.dorritra.framework.view.tablayout.interfaces.IPagerIndicator
import com.dorritra.framework.view.tablayout.interfaces.IPagerTitleView
import com.dorritra.framework.view.tablayout.titles.ColorTransitionPagerTitleView

class TelevisionFragmentAdapter constructor(fm: FragmentManager) : FragmentPagerAdapter(fm), ViewPager.OnPageChangeListener {

    /**
     * This must be set before the pager asks for its count, because getCount and getItem read it
     * directly.
     */
    private var mFragments: List<Fragment>? = null
    /**
     * The indicator line colour. It is read each time the navigator builds an indicator, so
     * setLinePagerIndicator has to ask the navigator adapter to refresh.
     */
    private var mLinePagerIndicator: Int = Color.BLACK
    private var mViewPager: TelevisionFragmentViewPager? = null
    private var commonNavigatorAdapter: CommonNavigatorAdapter? = null
    /**
     * Stays at -1 until the first onPageSelected call. While it is -1, onPageScrolled resumes the
     * scrolled page, so the first page gets an onResume even if no selection event fires.
     */
    private var mSelected = -1
    private var mTitles: ArrayList<String>? = null
    private var mBundle: Bundle? = null

    fun setFragment(fragments: List<Fragment>): TelevisionFragmentAdapter {
        mFragments = fragments
        return this
    }

    fun setTitles(titles: ArrayList<String>): TelevisionFragmentAdapter {
        mTitles = titles
        return this
    }

    fun setBundle(bundle: Bundle): TelevisionFragmentAdapter {
        mBundle = bundle
        return this
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Gives null when no titles are set or when the position is past the end of the titles
        // list.
        if (mTitles != null && mTitles!!.size >= 0 && position < mTitles!!.size) {
            return mTitles!![position]
        }
        return null
    }

    override fun getPageWidth(position: Int): Float {
        return super.getPageWidth(position)
    }

    override fun getItem(position: Int): Fragment {
        val fragment = mFragments?.get(position)
        // Every page receives this one mBundle as its arguments.
        fragment?.arguments = mBundle
        return fragment!!
    }

    override fun getCount(): Int {
        return mFragments!!.size
    }

    @JvmOverloads
    fun initTabs(context: Context, cusTabLayout: CusTabLayout, viewPager: TelevisionFragmentViewPager, mode: Boolean = false): TelevisionFragmentAdapter {
        mViewPager = viewPager
        cusTabLayout.setBackgroundColor(Color.WHITE)
        val commonNavigator = CommonNavigator(context)
        commonNavigator.isAdjustMode = mode
        commonNavigatorAdapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return if (mTitles == null) 0 else mTitles!!.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorTransitionPagerTitleView(context)
                simplePagerTitleView.normalColor = Color.GRAY
                simplePagerTitleView.selectedColor = Color.BLACK
                simplePagerTitleView.textSize = 16f
                if (mTitles != null && mTitles!!.size >= index) {
                    simplePagerTitleView.text = mTitles!![index]
                    val paint = simplePagerTitleView.paint
                    paint.isFakeBoldText = true
                }
                // A click on tab index moves the pager to that same index, so titles and fragments
                // are meant to be in the same order.
                simplePagerTitleView.setOnClickListener { viewPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.mode = 1
                indicator.setColors(mLinePagerIndicator)
                indicator.roundRadius = 5f
                indicator.lineHeight = 5f
                indicator.yOffset = 0.1f
                return indicator
            }
        }
        commonNavigator.adapter = commonNavigatorAdapter

        cusTabLayout.navigator = commonNavigator
        // After this binding, pager scrolling drives the tab highlight and the indicator.
        ViewPagerHelper.bind(cusTabLayout, viewPager)
        return this
    }

    fun setLinePagerIndicator(color: Int): TelevisionFragmentAdapter {
        mLinePagerIndicator = color
        // Does nothing before initTabs, because the navigator adapter is still null. After
        // initTabs it asks the navigator to refresh so the new colour is used.
        commonNavigatorAdapter?.notifyDataSetChanged()
        return this
    }

    fun onRefresh() {
        // Needs initTabs to have run first, because mViewPager is set only there.
        val fragment = mFragments!![mViewPager!!.currentItem]
        fragment?.onResume()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }


    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // For example, at start mSelected is -1, so every scroll callback at position 0 calls
        // onResume on fragment 0. After the first selection mSelected is 0 or more, and this path
        // stops.
        if (mSelected == -1) {
            mFragments?.get(position)?.onResume()
        }
    }


    override fun onPageSelected(position: Int) {
        // 主要帮他处理在 对应fragment页面上一次可见 下一次又到了的情况 也就是说 只要对应条件组合 再次被选中都会触发加载事件
        mSelected = position
        // Runs on each selection, so a fragment selected again gets onResume again.
        mFragments?.get(position)?.onResume()
    }

}
