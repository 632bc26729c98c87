/*
 * Shows the current account's followed channels as a paged vertical list and opens a channel
 * screen when a row is tapped. HomeVM.followList fetches each page, and its follow LiveData
 * delivers every response to one observer. That observer records prev, merges the topics through
 * removeDuplicate and sets whether more pages exist. A refresh, from onCreateView or onRefresh,
 * passes a null offset and replaces the list, while onLoadMore passes the current item count and
 * appends. The adapter picks each row's preview from the topic's last post, and a scroll listener
 * pauses or resumes Glide requests from the scroll state and the last vertical delta.
 */
package com.jalbetra.finechat.home.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.fragment.ChannelClassificationFragment
import com.jalbetra.finechat.home.model.SubscribeTopics
import com.jalbetra.finechat.home.remote.resp.FollowResp
import com.jalbetra.finechat.home.vm.HomeVM
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

import kotlinx.android.synthetic.main.fragment_follow_list.*

/**
 * Description:发现-频道的关注列表
 */


class FollowFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    private var homeVM: HomeVM? = null
    private var mAdapter: QuickAdapter<SubscribeTopics>? = null
    // Copied from the prev field of each response that carries data.
    private var mPrev = -1

    companion object {
        /**
         * One lazily created instance is shared by every reader of INSTANCE and built on first
         * access.
         */
        val INSTANCE: FollowFragment by lazy { FollowFragment() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same HomeVM and its LiveData outlive configuration
        // changes of the fragment.
        homeVM = ViewModelProviders.of(this).get(HomeVM::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requests the first page before the view exists, with the same arguments onRefresh uses.
        // The result arrives through the follow LiveData that is observed in onActivityCreated.
        homeVM?.followList(FCAccount.mInstance.uid, null, true)
        return setView(R.layout.fragment_follow_list, true, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to this fragment's lifecycle. Each delivery ends the refresh animation and the
        // progress bar, even when the result or its data is null, and in that case the list stays
        // unchanged.
        homeVM?.follow?.observe(this, Observer<LiveResult<FollowResp>> { t ->
            cancelRefresh()
            hideProgressBar()
            t?.run {
                data?.run {
                    mPrev = prev
                    // The ViewModel's isRefresh flag decides whether this page replaces or extends
                    // the adapter data, and the !! throws if homeVM is null.
                    removeDuplicate(subscribeTopics, homeVM?.isRefresh!!)
                    trv_follow_list.setHasMore(more)
                }
            }
            // After a refresh the list scrolls back to its first item, so the replaced data is
            // shown from the top.
            if(homeVM?.isRefresh!!){
                trv_follow_list?.smoothScrollToPosition(0)
            }
        })

        // Posts EVENT_CHAT_READ on LiveEventBus once for each onActivityCreated call.
        LiveEventBus.get<Any>("EVENT_CHAT_READ").post("EVENT_CHAT_READ")
        trv_follow_list?.setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, view: View, position: Int, id: Long) {
                // Navigation only runs when Utils.isFastClick() returns true.
                if (Utils.isFastClick()) {
                    // The position indexes the adapter data directly.
                    val subscribeTopic = mAdapter!!.getItem(position)
                    if (subscribeTopic.lastBlog != null) {
                        // Opens ChannelClassificationFragment in CommonFragmentActivity with the
                        // topic name as "title" and the id as "item". If either is null, the !!
                        // throws.
                        CommonFragmentActivity.Launcher(activity!!)
                            .setString("title", subscribeTopic.name!!)
                            .setLong("item", subscribeTopic.id!!)
                            .setFragmentCls(ChannelClassificationFragment::class.java)
                            .launch()
                    } else {
                        CommonFragmentActivity.Launcher(activity!!)
                            .setString("title", subscribeTopic.name!!)
                            .setLong("item", subscribeTopic.id!!)
                            .setFragmentCls(ChannelClassificationFragment::class.java)
                            .launch()
                    }
                }
            }
        })

        // Starts empty; removeDuplicate fills it through setData or addDataEnd.
        mAdapter = object : QuickAdapter<SubscribeTopics>(R.layout.follow_channel_item, ArrayList()) {

            override fun bindView(holder: AutoViewHolder?, position: Int, item: SubscribeTopics?) {
                super.bindView(holder, position, item)
                if (item!=null) {
                    // Views are looked up by id and cast as nullable, so a layout that lacks one
                    // of them only skips that view's updates.
                    val channelItemDes = holder?.get(R.id.channelItemDes) as TextView?
                    val channelItemAudioL = holder?.get(R.id.channelItemAudioL) as LinearLayout?
                    val channelItemAudioN = holder?.get(R.id.channelItemAudioN) as TextView?
                    val channelItemImg = holder?.get(R.id.channelItemImg) as ImageView?
                    val tabChannelItemCardL = holder?.get(R.id.tabChannelItemCardL) as CardView?
                    val tabChannelItemSearchL = holder?.get(R.id.tabChannelItemSearchL) as LinearLayout?

                    tabChannelItemCardL?.visibility = View.VISIBLE
                    // Set on every bind because rows are recycled.
                    tabChannelItemSearchL?.visibility = View.GONE

                    ScreenUtil.getRtScreenWidth(activity)

                    // Each row gets one preview. Music wins over images or video, which win over
                    // the post's description, and a topic with no last post shows its intro. For
                    // example, a last post with both music and images shows only the audio row,
                    // with the track name in 《》.
                    if (item.lastBlog != null) {
                        if (item.lastBlog?.music != null) {
                            channelItemDes?.visibility = View.GONE
                            channelItemAudioL?.visibility = View.VISIBLE
                            channelItemImg?.visibility = View.GONE
                            if (!TextUtils.isEmpty(item.lastBlog?.music?.name) && channelItemAudioN != null) {
                                channelItemAudioN.text = "《${item.lastBlog?.music?.name.toString()}》"
                            }
                        }else if (item.lastBlog?.imgs?.isNotEmpty() == true || item.lastBlog?.video!=null) {
                            channelItemDes?.visibility = View.GONE
                            channelItemAudioL?.visibility = View.GONE
                            channelItemImg?.visibility = View.VISIBLE

                            // A video with a non-empty cover URL shows that cover. Otherwise the
                            // first image's URL is shown, and both go through
                            // ImageLoadUtil.aliSMUrl.
                            if (!TextUtils.isEmpty(item.lastBlog?.video?.coverUrl)) {
                                ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(item.lastBlog?.video?.coverUrl?:""), channelItemImg)
                            } else {
                                ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(item.lastBlog?.imgs?.firstOrNull()?.url ?: ""), channelItemImg)
                            }
                        }else{
                            channelItemDes?.visibility = View.VISIBLE
                            channelItemAudioL?.visibility = View.GONE
                            channelItemImg?.visibility = View.GONE
                            if (channelItemDes != null) {
                                // A null desc clears the text.
                                channelItemDes.text = item.lastBlog?.desc
                            }
                        }
                    }else{
                        channelItemAudioL?.visibility = View.GONE
                        channelItemImg?.visibility = View.GONE
                        channelItemDes?.visibility = View.VISIBLE

                        // TextUtils.isEmpty is true for a null intro too, so a null or empty intro
                        // shows the fixed prompt to publish a first channel post.
                        if (!TextUtils.isEmpty(item.intro)) {
                            if (channelItemDes!=null) {
                                channelItemDes.text = item.intro
                            }
                        }else{
                            if (channelItemDes!=null) {
                                channelItemDes.text = "快来发布你的第一条频道帖子吧~"
                            }
                        }
                    }
                    // The channel name is set on every row, whatever kind of preview it has.
                    holder?.run{
                        val tabChannelItemSign = get(R.id.tabChannelItemSign) as TextView?
                        tabChannelItemSign?.text = item.name
                    }
                }
            }
        }

        trv_follow_list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        trv_follow_list.adapter = mAdapter
        // Load-more callbacks go to onLoadMore below.
        trv_follow_list.setOnLoadMoreListener(this)
        trv_follow_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (!AppUtils.isDestroy(activity)) {
                    // Requests resume when the new state is idle, when the last dy lies in 0..100
                    // inclusive, or while dragging. For example, settling after onScrolled
                    // reported dy = 150 fails this check and resumes in the next branch.
                    // AppUtils.isDestroy guards the context!! calls.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE || recyclerDy in 0..100 || recyclerView.scrollState == -1 || recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        GlideApp.with(context!!).resumeRequests()
                    } else if (newState == RecyclerView.SCROLL_STATE_SETTLING || recyclerDy in 0..100 || recyclerView.scrollState == -1 || recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        GlideApp.with(context!!).resumeRequests()
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING || recyclerDy > 100) {
                        GlideApp.with(context!!).pauseRequests()
                    } else {
                        GlideApp.with(context!!).pauseRequests()
                        NiceVideoPlayerManager.instance().resumeStop()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Keeps the last dy for onScrollStateChanged. For example, dy = -30 while
                // scrolling up matches neither 0..100 nor > 100.
                recyclerDy = dy
            }
        })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh repeats the initial request.
        homeVM?.followList(FCAccount.mInstance.uid, null, true)
    }

    override fun onLoadMore() {
        // The offset is the number of items already loaded, so with 20 rows the next request
        // passes 20. Nothing is requested when the adapter or its data is null.
        mAdapter?.data?.let {
            homeVM?.followList(FCAccount.mInstance.uid, it.size, false)
        }
    }

    // Shared between the two scroll callbacks.
    private var recyclerDy = 0

    /**
     * 去重
     */
    fun removeDuplicate(listData: List<SubscribeTopics>, isRefresh: Boolean) {
        // On refresh only consecutive equal ids are dropped, so ids [1,1,2,1] become [1,2,1]. On
        // load more, an incoming topic is kept only when no adapter item has its id. Equal ids
        // inside the same incoming page are checked against adapter data only, so both are
        // appended.
        val list = ArrayList<SubscribeTopics>()

        if (isRefresh) {
            // The -1 start lets the first item through unless its id is -1.
            var prevId : Long? = -1

            listData.forEach {
                if (prevId != it.id)
                    list.add(it)
                prevId = it.id
            }
            // Replaces all rows.
            mAdapter?.setData(list)
        } else {
            var isExist: Boolean
            listData.forEach {
                isExist = false
                mAdapter?.data?.forEach { temp ->
                    if (it.id == temp.id) {
                        isExist = true
                    }
                }
                if (!isExist) {
                    list.add(it)
                }
            }
            // Appends only the new topics after the existing rows.
            mAdapter?.addDataEnd(list)
        }

    }
}
