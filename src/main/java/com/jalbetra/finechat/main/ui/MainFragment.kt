package com.jalbetra.finechat.main.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.NoTabFragmentTabHost
import com.jalbetra.finechat.home.ui.HomeFragment
import com.jalbetra.finechat.main.vm.MainData
import com.jalbetra.finechat.message.ui.ChatListFragment
import com.jalbetra.finechat.mine.ui.MineFragment
import com.jalbetra.finechat.publish.ui.PublishActivity
import com.jalbetra.finechat.video.VideoListFragment
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * Bottom tabs of the main screen: 0 home, 1 video, 2 publish (opens the publish screen, no page),
 * 3 messages, 4 mine. Tapping the current tab again posts its index on "refresh".
 */
class MainFragment : BaseFragment() {

    private val mainData by lazy { ViewModelProviders.of(this).get(MainData::class.java) }
    private var tabHost: NoTabFragmentTabHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainData.loopOnline()
        mainData.userRecord()
        mainData.getDirtyWords()
        LiveEventBus.get<Any>("EVENT_MAIN_REFRESH_LOCATION").observe(this, Observer { mainData.syncUserLocation() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        setView(R.layout.fragment_main, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = view.findViewById<NoTabFragmentTabHost>(R.id.mainTabHost)
        tabHost = host
        host.setup(requireContext(), childFragmentManager, R.id.mainTabContent)
        TABS.forEachIndexed { i, (tag, title, cls) ->
            val tab = TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColorStateList(context, R.color.selector_main_tab))
            }
            host.addTab(host.newTabSpec(tag).setIndicator(tab), cls, null)
            // Set after addTab, which gives the tab view a click listener of its own.
            tab.setOnClickListener {
                if (i == host.currentTab) LiveEventBus.get<Any>("refresh").post(i) else host.currentTab = i
            }
        }
        // addTab selects the first tab on a device, not under Robolectric's TabHost: select it here.
        host.currentTab = 0
        host.setNoTabChangedTag(TAG_PUBLISH)
        host.setOnNoTabClickListener { PublishActivity.startActivity(mActivity, null, null, null) }
        host.setOnTabChangedListener {
            // The swipe to the author page (MainActivity's pager) works only on the video tab.
            LiveEventBus.get<Any>("EVENT_MAIN_PAGER_CAN_SCROLL").post(it == TAG_VIDEO)
            if (it == TAG_VIDEO) playVideo() else NiceVideoPlayerManager.instance().resumePause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mainData.endLoop()
    }

    fun playVideo() {
        if (tabHost?.currentTabTag == TAG_VIDEO) {
            (childFragmentManager.findFragmentByTag(TAG_VIDEO) as? VideoListFragment)?.play()
        }
    }

    fun shouldShowMessageTip(): Boolean = tabHost?.currentTabTag != TAG_MESSAGE

    fun shouldRemoveMessageTip(): Boolean = tabHost?.currentTabTag == TAG_MESSAGE

    companion object {
        private const val TAG_VIDEO = "video"
        private const val TAG_PUBLISH = "publish"
        private const val TAG_MESSAGE = "message"
        private val TABS = listOf(
            Triple("home", "首页", HomeFragment::class.java),
            Triple(TAG_VIDEO, "视频", VideoListFragment::class.java),
            Triple(TAG_PUBLISH, "发布", EmptyFragment::class.java),
            Triple(TAG_MESSAGE, "消息", ChatListFragment::class.java),
            Triple("mine", "我的", MineFragment::class.java)
        )
    }
}
