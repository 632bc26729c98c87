/*
 * Shows a visitor screen as a pager with two tabs, one each for WhoSawMeFragment and WhoHaveSeen.
 * onCreateView inflates the layout, and onActivityCreated then finds the pager in that view,
 * builds its adapter on the child fragment manager and links it to the tab layout tlVisitor.
 */
package com.jalbetra.finechat.mine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.user.ui.WhoHaveSeen
import com.jalbetra.finechat.user.ui.WhoSawMeFragment

class VisitorFragment : BaseFragment() {
    override fun getPage(): String = "vistor"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_visitor_layout, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Titles and fragments pair up by position, so reordering one list without the other
        // mislabels the tabs.
        requireView().findViewById<CusViewPager>(R.id.visitorViewpager).adapter = requireView().findViewById<CusViewPager>(R.id.visitorViewpager)
                .create(childFragmentManager)
                .setTitles(arrayListOf("谁看过我", "我看过谁"))
                .setTitleSize(13)
                .setFragment(WhoSawMeFragment(), WhoHaveSeen())
                .setShowIndicator(true)
                .setLinePagerIndicator(getColor(R.color.colorAccent))
                .initTabs(mActivity, requireView().findViewById(R.id.tlVisitor),
                        requireView().findViewById(R.id.visitorViewpager), true)
        // With only two pages, a limit of one keeps the page not on screen alive while the user
        // switches tabs.
        requireView().findViewById<CusViewPager>(R.id.visitorViewpager).offscreenPageLimit = 1
    }

}
