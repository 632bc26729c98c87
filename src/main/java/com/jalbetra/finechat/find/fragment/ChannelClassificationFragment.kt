/*
 * Shows one channel: onCreate requests the topic detail for the id passed in the arguments and
 * registers LiveData and event-bus observers against the fragment's own lifecycle. Because of that
 * lifecycle, they deliver only once the fragment is started, after onViewCreated has built the
 * view that their requireView calls depend on. When the detail arrives, it fills the header
 * (title, online badge or info button, follow button) and builds the pager, with one page or with
 * tabs. Follow results update the follow button and the follow label list, and post a bus event.
 * onViewCreated wires the back, follow and channel-info clicks.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.adapter.CusFragmentPagerAdapter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.SystemUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.CusViewPager
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.FollowResEntity
import com.jalbetra.finechat.find.model.TopicDetail
import com.jalbetra.finechat.find.vm.ChannelVM

class ChannelClassificationFragment : BaseFragment() {

    /**
     * The ViewModel is scoped to this fragment, so both the detail request and the follow request
     * publish their results through its LiveData fields observed below.
     */
    private val channelData: ChannelVM by lazy { ViewModelProviders.of(this).get(ChannelVM::class.java) }
    /**
     * Read from the "item" argument; if it is absent or not a Long this is null, and the toString
     * calls below then pass the text "null" as the id.
     */
    private val topicId: Long? by lazy { arguments?.get("item") as? Long }

    private val mName: String? by lazy { arguments?.get("title") as? String }
    private var detail: TopicDetail? = null
    /**
     * Label list whose first entry is replaced for the channel owner; the unfollow label is
     * appended or removed as follow state changes.
     */
    private var follow: MutableList<String> = mutableListOf("查看频道主")
    /**
     * Stays empty until a detail arrives, so the title set in onViewCreated is blank on a first
     * load and is filled in later by the detail observer.
     */
    private var detailName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the request before the view exists; the result comes back only through the
        // topicDetail observer registered below.
        channelData.topicDetail(topicId.toString())
        // Any non-null value equal to 1 hides the follow button, and every other value shows it.
        LiveEventBus.get<Any>("EVENT_REFRESH_CHANNEL_FOLLOW").observe(this, Observer<Any> {
            it?.let {
                if (it == 1) {
                    requireView().findViewById<TextView>(R.id.topViewFollow).visibility = View.GONE
                }else{
                    requireView().findViewById<TextView>(R.id.topViewFollow).visibility = View.VISIBLE
                }
            }
        })
        // Refresh and progress indicators are cleared on every delivery, but the screen is updated
        // only when there is data and no error.
        channelData.topicDetail.observe(this, Observer { r ->
            cancelRefresh()
            hideProgressBar()
            if (r != null && r.error == null && r.data != null) {
                detail = r.data
                detailName = r.data!!.name
                // The online badge is shown only to a signed-in viewer who is not the owner; the
                // owner, or a viewer with no account, gets the info button. For a non-owner, a
                // count of 1 shows the info button, 2 to 10 the small badge, 11 to 100 the mid
                // badge, and above 100 the big one. Ranges overlap at 10 and 100, and the earlier
                // branch wins, so 10 is small and 100 is mid. A count of 0 or below matches no
                // branch and leaves visibility unchanged.
                if (FCAccount.mInstance.curAccount != null && r.data!!.ownerId != FCAccount.mInstance.curAccount!!.uid) {
                    if (r.data!!.onlineCount == 1) {
                        requireView().findViewById<ImageButton>(R.id.topViewInfo).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).visibility = View.GONE
                    } else if (2 <= r.data!!.onlineCount && 10 >= r.data!!.onlineCount) {
                        requireView().findViewById<ImageButton>(R.id.topViewInfo).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).setBackgroundResource(R.drawable.topic_online_sm)
                    } else if (10 <= r.data!!.onlineCount && 100 >= r.data!!.onlineCount) {
                        requireView().findViewById<ImageButton>(R.id.topViewInfo).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).setBackgroundResource(R.drawable.topic_online_mid)
                    } else if (r.data!!.onlineCount >= 100) {
                        requireView().findViewById<ImageButton>(R.id.topViewInfo).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvTopicOnline).setBackgroundResource(R.drawable.topic_online_big)
                    }
                    // The count text is set whichever branch ran, even when the badge is hidden.
                    requireView().findViewById<TextView>(R.id.tvTopicOnline).text = r.data!!.onlineCount.toString()
                } else {
                    requireView().findViewById<ImageButton>(R.id.topViewInfo).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvTopicOnline).visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.topViewTitle).text = detailName
                // A null local counts as not local here. Without daily hot or local, the pager
                // gets a single detail page and the tab strip is hidden.
                if (r.data!!.hasDailyHot == 0 && r.data!!.local != true) {
                    requireView().findViewById<CusTabLayout>(R.id.tabsChannel).visibility = View.GONE
                    requireView().findViewById<CusViewPager>(R.id.channelViewPager).adapter = requireView().findViewById<CusViewPager>(R.id.channelViewPager).create(childFragmentManager)
                            .setFragment(arguments?.let { ChannelDetailFragment.newInstance(it, r.data!!) })
                            .initTabs(mActivity, requireView().findViewById<CusTabLayout>(R.id.tabsChannel), requireView().findViewById<CusViewPager>(R.id.channelViewPager))
                } else {
                    // Titles and fragments are appended in step so each tab title matches its
                    // page: recent always first, then daily hot, then same city when enabled. For
                    // example, hasDailyHot 1 with local true gives three tabs.
                    val titles = ArrayList<String>()
                    titles.add(getString(R.string.app_recent))
                    val fragments = mutableListOf<BaseFragment>(ChannelDetailFragment.newInstance(arguments, r.data!!))
                    if (r.data!!.hasDailyHot == 1) {
                        titles.add(getString(R.string.day_hot))
                        fragments.add(DayFragment.newInstance(arguments, "DAY_HOT"))
                    }
                    if (r.data!!.local == true) {
                        titles.add(getString(R.string.same_city))
                        fragments.add(DayFragment.newInstance(arguments, "LOCAL"))
                    }
                    requireView().findViewById<CusViewPager>(R.id.channelViewPager).adapter = requireView().findViewById<CusViewPager>(R.id.channelViewPager).create(childFragmentManager)
                            .setTitles(titles)
                            .setTitleSize(13)
                            .setFragment(fragments)
                            .setLinePagerIndicator(getColor(R.color.colorAccent))
                            .initTabs(mActivity, requireView().findViewById<CusTabLayout>(R.id.tabsChannel), requireView().findViewById<CusViewPager>(R.id.channelViewPager), true)
                }

                // Only subscribe equal to 1 hides the follow button; any other value shows it.
                if (r.data!!.subscribe == 1) {
                    requireView().findViewById<TextView>(R.id.topViewFollow).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.topViewFollow).visibility = View.VISIBLE
                }
                // Ownership here is checked against FCAccount.mInstance.uid, while the badge logic
                // above uses curAccount's uid. The non-owner branch scans the list so the unfollow
                // label is added at most once.
                if (detail!!.ownerId == FCAccount.mInstance.uid) {
                    follow[0] = "修改频道简介"
                    follow.add("取消关注")
                } else if (r.data!!.subscribe == 0) {
                    var isAdd = true
                    for (f in follow) {
                        if (f == "取消关注") {
                            isAdd = false
                        }
                    }
                    if (isAdd) follow.add("取消关注")
                }
            }
        })
        // The result's action tells a follow reply from an unfollow reply, and its error decides
        // which toast appears. Replies whose data is not a FollowResEntity are ignored.
        channelData.follow.observe(this, Observer { r ->
            if (r?.data != null && r.data is FollowResEntity) {
                val action = r.data.action
                if (action == channelData.FOLLOW) {
                    if (r.error == null) {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, "关注成功")
                        // Posting the bus event lets every observer of this key, this fragment
                        // included, react to the change.
                        LiveEventBus.get<Any>("EVENT_REFRESH_CHANNEL_FOLLOW").post("EVENT_REFRESH_CHANNEL_FOLLOW")
                        requireView().findViewById<TextView>(R.id.topViewFollow).visibility = View.GONE
                        var isAdd = true
                        for (v in follow) {
                            if (v == "取消关注") {
                                isAdd = false
                            }
                        }
                        if (isAdd) {
                            follow.add("取消关注")
                        }
                    } else {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, "关注失败")
                    }
                } else if (action == channelData.UNFOLLOW) {
                    if (r.error == null) {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, "取消关注成功")
                        LiveEventBus.get<Any>("EVENT_REFRESH_CHANNEL_FOLLOW").post("EVENT_REFRESH_CHANNEL_FOLLOW")
                        requireView().findViewById<TextView>(R.id.topViewFollow).visibility = View.VISIBLE
                        // remove drops only the first matching label.
                        follow.remove("取消关注")
                    } else {
                        CusToast.view(context, R.layout.toast_style, R.id.toast_tv, "取消关注失败")
                    }
                }
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_channel_newday, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps one page on each side of the current one alive when swiping between tabs.
        requireView().findViewById<CusViewPager>(R.id.channelViewPager)?.offscreenPageLimit = 1
        requireView().findViewById<CusViewPager>(R.id.channelViewPager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Every page switch calls resumeStop on the shared player manager instance.
                NiceVideoPlayerManager.instance().resumeStop()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        //topView back press
        requireView().findViewById<ImageButton>(R.id.topViewBack).setOnClickListener {
            // The keyboard is hidden before the activity finishes, using the back button as the
            // view reference.
            SystemUtils.hideKeyboard(activity, requireView().findViewById<ImageButton>(R.id.topViewBack))
            activity?.finish()
        }
        //Topic's title name
        requireView().findViewById<TextView>(R.id.topViewTitle).text = detailName

        //follow channel
        requireView().findViewById<TextView>(R.id.topViewFollow).setOnClickListener {
            // A request is sent only when isFastClick returns true. It requires a signed-in uid,
            // because the !! throws when uid is null.
            if (Utils.isFastClick())
                channelData.follow(FCAccount.mInstance.uid!!, topicId.toString(),channelData.FOLLOW)
        }
        //频道信息
        requireView().findViewById<ImageButton>(R.id.topViewInfo).setOnClickListener {
            // Opens TopicOnlineFragment inside StartFragmentActivity, passing the title from the
            // arguments and the channel id as text.
            val bundle = Bundle().apply {
                putSerializable("EXTRA_FRAGMENT_CLS", TopicOnlineFragment::class.java)
                putString("EXTRA_TITLE", mName)
                putString("CHANNEL_ID", topicId.toString())
            }
            StartFragmentActivity.startActivity(mActivity, bundle)

        }
        //频道信息
        requireView().findViewById<TextView>(R.id.tvTopicOnline).setOnClickListener {
            // Tapping the online badge opens the same screen with the same bundle as the info
            // button.
            val bundle = Bundle().apply {
                putSerializable("EXTRA_FRAGMENT_CLS", TopicOnlineFragment::class.java)
                putString("EXTRA_TITLE", mName)
                putString("CHANNEL_ID", topicId.toString())
            }
            StartFragmentActivity.startActivity(mActivity, bundle)

        }
    }
}
