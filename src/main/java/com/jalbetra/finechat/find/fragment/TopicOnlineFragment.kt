/*
 * Shows a channel's header (owner name, intro and a follow button) above a paged list of users
 * online in the topic, all fed by ChannelVM. onCreate sends the first detail and page requests and
 * registers observers before any view exists. onCreateView then inflates the header, keeps its
 * text views in nullable fields and hands it to the adapter. The follow button's own label holds
 * the follow state: clicks read it to pick the request, and the follow observer rewrites it on
 * success. Paging passes the cursor mPrev from the last response, and mLoading and mHasMore block
 * duplicate or pointless page requests.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.CusToast
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.adapter.TopicOnlineAdapter
import com.jalbetra.finechat.find.model.FollowResEntity
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanRecyclerView

class TopicOnlineFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    companion object {
        const val CHANNEL_ID = "CHANNEL_ID"
    }

    /**
     * Read lazily from the arguments; a missing or non-String value throws on first use, which is
     * the first statement of onCreate.
     */
    private val topicId by lazy { arguments?.get(CHANNEL_ID) as? String ?: throw IllegalArgumentException(CHANNEL_ID) }
    private var isOwner = false
    private val channelData by lazy { ViewModelProviders.of(this).get(ChannelVM::class.java) }
    private val adapter by lazy { TopicOnlineAdapter() }
    /**
     * Cursor returned by the last page response and sent back by onLoadMore; 0 asks for the first
     * page.
     */
    private var mPrev = 0L
    private var mHasMore = true
    /**
     * Set by the scroll listener before a load and cleared by the online-user observer, so
     * scrolling during a pending request sends no second one.
     */
    private var mLoading = false
    /**
     * Built from the topic detail; stays null until a detail succeeds, which keeps the header
     * click inert until then.
     */
    private var mOwner: User? = null

    private var tvName: TextView? = null
    private var tvContent: TextView? = null
    private var tvButton: TextView? = null
    private var rlLayoutMain: RelativeLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers below are bound to this fragment's lifecycle, so results are delivered once it
        // is started, after onCreateView has filled the view fields.
        channelData.topicDetail(topicId)
        channelData.topicOnlineUser(topicId, 0, true)

        // Lets the intro edit screen push the new text straight into the header without reloading
        // the detail.
        LiveEventBus.get<Any>("EVENT_CHANGE_PERSONAL_INTORODUCTION").observe(this, Observer {
            it?.let { x ->
                tvContent?.text = x.toString()
            }
        })

        // Ends any pull refresh and spinner even on error; on success copies the owner into a
        // fresh User for the user center and styles the button, where subscribe 0 means not yet
        // followed.
        channelData.topicDetail.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            it?.let { x ->
                if (x.error == null) {
                    x.data?.let { d ->
                        mOwner = User()
                        mOwner?.birthday = d.owner.birthday
                        mOwner?.city = d.owner.city
                        mOwner?.img = d.owner.img
                        mOwner?.isVip = d.owner.isVip
                        mOwner?.name = d.owner.name
                        mOwner?.sex = d.owner.sex
                        mOwner?.userType = d.owner.userType
                        mOwner?.uid = d.ownerId
                        tvName?.text = d.owner.name
                        tvContent?.text = d.intro
                        // Compared against the logged-in uid; only then can the intro be tapped to
                        // edit.
                        isOwner = d.ownerId == FCAccount.mInstance.uid
                        if (d.subscribe == 0) {
                            textContentColor(R.drawable.bg_corner_enable_6, ContextCompat.getColor(mActivity!!, R.color.white), "关注")
                        } else {
                            textContentColor(R.drawable.bg_corner_disable_6, ContextCompat.getColor(mActivity!!, R.color.text_9), "取消关注")
                        }
                    }
                }
            }
        })
        // Branches on the action echoed in the response; success broadcasts 1 for follow or 0 for
        // unfollow so other screens can refresh, while failure only shows a toast and leaves the
        // label as it was.
        channelData.follow.observe(this, Observer {
            it?.let { x ->
                x.data?.let { d ->
                    if (d is FollowResEntity) {
                        if (d.action == channelData.FOLLOW) {
                            if (x.error == null) {
                                LiveEventBus.get<Any>("EVENT_REFRESH_CHANNEL_FOLLOW").post(1)
                                textContentColor(R.drawable.bg_corner_disable_6, ContextCompat.getColor(mActivity!!, R.color.text_9), "取消关注")
                            } else {
                                CusToast.view(context, R.layout.toast_style, R.id.toast_tv, "关注失败")
                            }
                        } else if (d.action == channelData.UNFOLLOW) {
                            if (x.error == null) {
                                LiveEventBus.get<Any>("EVENT_REFRESH_CHANNEL_FOLLOW").post(0)
                                textContentColor(R.drawable.bg_corner_enable_6, ContextCompat.getColor(mActivity!!, R.color.white), "关注")
                            } else {
                                CusToast.view(context, R.layout.toast_style, R.id.toast_tv, "取消关注失败")
                            }
                        }
                    }
                }
            }
        })
        // mLoading is cleared before the error check, so a failed page does not block later loads.
        channelData.topicOnlineUser.observe(this, Observer {
            mLoading = false
            cancelRefresh()
            hideProgressBar()
            it?.let { x ->
                if (x.error == null) {
                    mPrev = x.data.prev
                    // Only a non-null list reaches the adapter; the cursor above and the more flag
                    // below are updated either way.
                    x.data.list?.let { d ->
                        adapter.removeRepeatList(d.toMutableList(), channelData.isRefresh)
                    }
                    mHasMore = x.data.more
                    // Mirrors the more flag into the list view, alongside mHasMore, which gates
                    // the scroll listener.
                    requireView().findViewById<TitanRecyclerView>(R.id.tvTopicOnline).setHasMore(x.data.more)
                    // After a refresh the new first page is brought into view.
                    if (channelData.isRefresh) {
                        requireView().findViewById<TitanRecyclerView>(R.id.tvTopicOnline).scrollToPosition(0)
                    }
                }
            }
        })
    }

    /**
     * The label set here is what the click listener compares against, so these strings must match
     * the ones in onViewCreated exactly.
     */
    private fun textContentColor(background: Int, textColor: Int, content: String) {
        tvButton?.setBackgroundResource(background)
        tvButton?.setTextColor(textColor)
        tvButton?.text = content
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = getView(mActivity, R.layout.fragment_topic_online_head)
        tvName = view.findViewById<TextView>(R.id.tvName)
        tvContent = view.findViewById<TextView>(R.id.tvContent)
        tvButton = view.findViewById<TextView>(R.id.tvButton)
        rlLayoutMain = view.findViewById<RelativeLayout>(R.id.rlLayoutMain)
        adapter.setHeaderView(view)
        // The header view is not part of this returned layout; it lives inside the list as the
        // adapter's header.
        return setView(R.layout.fragment_topic_online, true, false, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rlLayoutMain?.setOnClickListener {
            // Opens the owner's user center only when Utils.isFastClick returns true and a detail
            // has loaded.
            if (Utils.isFastClick() && mOwner != null) {
                UserCenterActivity.startActivity(mActivity, mOwner!!, mOwner!!.userType)
            }
        }
        tvButton?.setOnClickListener {
            // The label decides the request: "取消关注" sends UNFOLLOW, "关注" sends FOLLOW, and any
            // other text does nothing.
            if (tvButton?.text == "取消关注") {
                channelData.follow(FCAccount.mInstance.uid!!, topicId, channelData.UNFOLLOW)
            } else if (tvButton?.text == "关注") {
                channelData.follow(FCAccount.mInstance.uid!!, topicId, channelData.FOLLOW)
            }
        }
        tvContent?.setOnClickListener {
            // Only the owner can edit; the intro editor opens in a generic host activity with the
            // title and topic id.
            if (Utils.isFastClick() && isOwner) {
                val bundle = Bundle()
                bundle.putSerializable("EXTRA_FRAGMENT_CLS", TopicIntroductionEdit::class.java)
                bundle.putString("EXTRA_TITLE", "修改频道简介")
                bundle.putString(CHANNEL_ID, topicId)
                StartFragmentActivity.startActivity(mActivity, bundle)
            }
        }

        requireView().findViewById<TitanRecyclerView>(R.id.tvTopicOnline).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<TitanRecyclerView>(R.id.tvTopicOnline).setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.tvTopicOnline).adapter = adapter
        // Load the next page once the last item of the list is fully visible
        requireView().findViewById<TitanRecyclerView>(R.id.tvTopicOnline).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
                val childCount = layoutManager.findLastVisibleItemPosition()
                // Fires only when the last partly visible and last fully visible positions
                // coincide at the final index, for example itemCount 21 with both at 20, and more
                // data exists with nothing in flight.
                if (childCount == lastVisiblePosition && lastVisiblePosition == layoutManager.itemCount - 1 && mHasMore && !mLoading) {
                    mLoading = true
                    onLoadMore()
                }
            }
        })
    }

    /**
     * Called both by the scroll listener above and through the Titan load-more listener; it pages
     * from the stored cursor.
     */
    override fun onLoadMore() {
        channelData.topicOnlineUser(topicId, mPrev, false)
    }

    /**
     * Pull to refresh reloads the detail and restarts the list at cursor 0, the same two requests
     * onCreate sends.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        channelData.topicDetail(topicId)
        channelData.topicOnlineUser(topicId, 0, true)
    }
}
