/*
 * Builds the top-level message screen: a tabbed pager holding one MessageFragment, a button that
 * opens the friend list, and an entry to BallFragment that appears only when a global config flag
 * is on. All wiring happens in onActivityCreated, once the view exists. The pager's adapter is
 * built from the same CusViewPager it is then attached to.
 */
package com.jalbetra.finechat.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.AppConfigManager
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.home.fragment.BallFragment

class ChatListFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_chat_list, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        NiceVideoPlayerManager.instance().resumeStop()
        val titles = arrayListOf<String>("消息")
        // The adapter gets one title and one fragment with the indicator hidden, so the tab row
        // shows a single label.
        val findTabAdapter = requireView().findViewById<CusViewPager>(R.id.findViewPager).create(childFragmentManager)
            .setTitles(titles)
            .setTitleSize(16)
            .setFragment(MessageFragment())
            .setShowIndicator(false)
        // mActivity!! throws if the base class holds no activity at this point.
        requireView().findViewById<CusViewPager>(R.id.findViewPager).setAdapter(
            findTabAdapter.initTabs(mActivity!!, requireView().findViewById<CusTabLayout>(R.id.findTabTitles), requireView().findViewById<CusViewPager>(R.id.findViewPager), true)
        )

        // Both launchers open a fragment inside CommonFragmentActivity and act only when
        // Utils.isFastClick() returns true.
        requireView().findViewById<ImageButton>(R.id.ibFriendBook).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Utils.isFastClick()) {
                    CommonFragmentActivity.Launcher(mActivity)
                        .setFragmentCls(ImFriendListFragment::class.java)
                        .launch()
                }
            }
        })

        // When the flag is off, no listener is set and the view keeps the visibility given in the
        // layout.
        if (AppConfigManager.isGlobalEnable()) {
            requireView().findViewById<ImageView>(R.id.ballEntry).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ballEntry).setOnClickListener {
                if (Utils.isFastClick()) {
                    CommonFragmentActivity.Launcher(context)
                        .setFragmentCls(BallFragment::class.java)
                        .launch()
                }
            }
        }
    }
}
