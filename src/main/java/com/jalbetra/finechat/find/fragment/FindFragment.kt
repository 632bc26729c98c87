/*
 * Hosts the discovery screen: a tab strip and pager holding one channel page, plus a button that
 * opens the channel-creation form. Two event-bus subscriptions are made in onCreate and are tied
 * to this fragment's lifecycle. One raises a flag when the double-click-limit event arrives, and
 * the other turns a generic refresh signal into a find-specific one that carries the current pager
 * index. Views are wired in onViewCreated, and requireView in the refresh relay needs that view to
 * exist.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity

/**
 *
 * 发现
 */
class FindFragment : BaseFragment() {

    /**
     * Starts false and is set to true by any non-null double-click-limit event; the code shown
     * never resets it.
     */
    private var doubleClickTheLimit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiveEventBus.get<Any>("EVENT_DOUBLE_CLICK_LIMIT").observe(this, Observer {
            if (it != null) {
                doubleClickTheLimit = true
            }
        })

        LiveEventBus.get<Any>("refresh").observe(this, Observer { event ->
            if (event == 1) {
                LiveEventBus.get<Any>("EVENT_FIND_REFRESH").post(
                    requireView().findViewById<CusViewPager>(R.id.findViewPager).currentItem
                )
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_find, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        NiceVideoPlayerManager.instance().resumeStop()
        requireView().findViewById<ImageButton>(R.id.ibFriendBook).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvCreateChannel)?.setOnClickListener {
            if (Utils.isFastClick()) {
                CommonFragmentActivity.Launcher(mActivity)
                    .setTitle(getString(R.string.apply_create_channel))
                    .setFragmentCls(CreateConditionFragment::class.java)
                    .launch()
            }
        }


        // The adapter uses the child fragment manager, so the channel page is nested inside this
        // fragment; one title and one fragment give a single tab.
        requireView().findViewById<CusViewPager>(R.id.findViewPager).adapter =
            requireView().findViewById<CusViewPager>(R.id.findViewPager).create(childFragmentManager)
                .setTitles(arrayListOf(getString(R.string.channel))).setTitleSize(16)
                .setFragment(ChannelFragment())
                .setShowIndicator(false)
                .initTabs(
                    activity!!, requireView().findViewById<CusTabLayout>(R.id.findTabTitles),
                    requireView().findViewById<CusViewPager>(R.id.findViewPager), true
                )
        requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
        // The back arrow is hidden, but its listener would close the host activity if it were
        // shown.
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            mActivity?.finish()
        }
    }


}
