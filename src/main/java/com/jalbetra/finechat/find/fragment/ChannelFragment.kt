/*
 * Shows a channel tab: a vertical list of followed or recommended channels filled from ChannelVM's
 * followChannel results, under a header that holds a horizontal official-recommendation strip, a
 * follow strip and a search card. onCreate starts both requests and registers the LiveData and
 * event-bus observers. onViewCreated builds the header, and onActivityCreated attaches the
 * adapters, load-more and scroll listeners. Paging rests on mPrev: a refresh asks for cursor 0,
 * and each result stores its prev so later pages can be requested until prev is 0. Official
 * recommendations pass through the hash set, which drops repeats before they reach mAdapter, and
 * image loading is paused during fast flings.
 */
package com.jalbetra.finechat.find.fragment

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.adapter.ChannelFollowAdapter
import com.jalbetra.finechat.find.model.SubTopic
import com.jalbetra.finechat.find.vm.ChannelVM
import com.jalbetra.finechat.publish.model.Topics
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import com.youzan.titan.internal.ItemClickSupport

class ChannelFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {
    @SuppressLint("StaticFieldLeak")
    private var hotRecommendTitle: TextView? = null
    /**
     * Obtained through ViewModelProviders.of(this), so it is scoped to this fragment; it is first
     * touched in onCreate, before any view exists.
     */
    private val channelData by lazy { ViewModelProviders.of(this)[ChannelVM::class.java] }
    /**
     * Official-recommendation topics already placed in mAdapter, so membership depends on
     * SubTopic's equals and hashCode; removeRepeatList clears it on refresh.
     */
    private val hash by lazy { hashSetOf<SubTopic>() }
    /**
     * Cursor taken from the latest followChannel result and passed back for the next page; 0 makes
     * onLoadMore do nothing, which is also the case before the first result arrives.
     */
    private var mPrev: Long = 0 //分页器

    /**
     * Backs the horizontal official-recommendation strip; its bindView reads mAdapter.data.size to
     * decide which item gets the right margin.
     */
    private val mAdapter by lazy { createOfficialAdapter() }
    /**
     * Backs rvFollowList in the header; it only receives data when a result carries
     * recommendTopics.
     */
    private val bookAdapter by lazy { createTemporary() }

    private var mLvOfficialRecommendation: TitanRecyclerView? = null //官方推荐横向列表控件
    /**
     * Backs the main findChannelListView; the header inflated in onViewCreated is attached to it
     * as its header view.
     */
    private val channelFollowAdapter by lazy { ChannelFollowAdapter(channelData) }

    @SuppressLint("StaticFieldLeak")
    private var officialRecommendation: TextView? = null    //官方选择标题名称

    @SuppressLint("StaticFieldLeak")
    private var rlFollowLayout: RelativeLayout? = null  //获取推荐频道列表布局控件

    @SuppressLint("StaticFieldLeak")
    private var rvFollowList: TitanRecyclerView? = null //获取推荐频道列表RV控件

    /**
     * Last vertical delta seen by onScrolled, read when the scroll state changes to decide whether
     * Glide should pause.
     */
    private var recyclerDy: Int = 0

    /**
     * Both requests are issued here, before the view exists; the results are delivered to
     * observers owned by the fragment and written into views that onViewCreated and
     * onActivityCreated set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取推荐频道列表
        channelData.getRecommendTopics()
        channelData.followChannel(0, true)
        //刷新页面
        LiveEventBus.get<Any>("EVENT_FIND_REFRESH").observe(this, Observer {
            // Only the payload 0 acts; any running fling is stopped first, then the base class's
            // no-argument onRefresh() is called.
            if (it == 0) {
                requireView().findViewById<TitanRecyclerView>(R.id.findChannelListView)?.stopScroll()
                onRefresh()
            }
        })


        //刷新关注频道数据
        LiveEventBus.get<Any>("EVENT_REFRESH_CHANNEL_FOLLOW").observe(this, Observer {
            // Any payload on this event reloads the first page of followed channels.
            channelData.followChannel(0, true)
        })

        channelData.follow.observe(this, Observer {
            //订阅频道数据
            if (it?.error == null && it?.data != null) {
                channelData.followChannel(0, true)
            }
        })
        channelData.followChannel.observe(this, Observer {
            //频道界面获取频道页面列表数据
            cancelRefresh()
            hideProgressBar()
            it?.let { result ->
                result.data?.let {
                    //标记分页器
                    mPrev = it.prev
                    // Header visibility is decided only on refresh results: the follow block is
                    // shown only when both recommendTopics and topics are non-empty, and load-more
                    // pages leave it as it was.
                    if (channelData.isRefresh) {
                        if (it.recommendTopics.isNotNullAndEmpty() && it.topics.isNotNullAndEmpty()) {
                            rlFollowLayout?.visibility = View.VISIBLE
                        } else {
                            rlFollowLayout?.visibility = View.GONE
                        }
                    }
                    // Tells the list whether more pages exist, using the more flag of this result.
                    requireView().findViewById<TitanRecyclerView>(R.id.findChannelListView)?.setHasMore(it.more)
                    // Branches are tried in order and only one runs. With recommendations present,
                    // the main list gets recommendTopics and the header strip gets topics;
                    // otherwise topics go to the main list. The error branch sits inside the data
                    // check, so it only logs when data is present and both lists are empty.
                    when {
                        //有频道开关的每个频道下的推荐关注列表，和我关注的列表
                        it.recommendTopics.isNotNullAndEmpty() -> {
                            hotRecommendTitle?.text = "推荐关注"
                            channelFollowAdapter.removeRepeatList(it.recommendTopics as MutableList<Any>, channelData.isRefresh)
                            // Replaces the strip's data outright, on load-more pages as well as on
                            // refresh.
                            bookAdapter.data = it.topics
                        }
                        //没有频道的每个频道下列表下，我关注的列表
                        it.topics.isNotNullAndEmpty() -> {
                            hotRecommendTitle?.text = "关注"
                            channelFollowAdapter.removeRepeatList(it.topics as MutableList<Any>, channelData.isRefresh)
                        }
                        result.error != null -> {
                            LogUtils.e("获取推荐频道列表出现错误:" + result.error)
                        }
                    }
                }
            }
        })

        // Only a non-empty topic list reaches the strip; an empty list leaves the earlier items in
        // place. An error is only logged.
        channelData.recommendTopicsResult.observe(this, Observer {
            //频道界面获取官方推荐数据
            it?.let {
                if (it.data != null) {
                    if (it.data!!.topics.isNotNullAndEmpty()) {
                        // The list is copied into a mutable one and deduplicated through hash,
                        // then the strip is scrolled back to its start.
                        removeRepeatList(it.data!!.topics.toMutableList(), channelData.isRefresh)
                        mLvOfficialRecommendation?.scrollToPosition(0)
                    }
                } else if (it.error != null) {
                    LogUtils.e("频道界面获取官方推荐数据失败:${it.error?.message}")
                }
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = setView(R.layout.tab_find_channel, true, false, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header's child views are captured into fields before the header is handed to
        // channelFollowAdapter, because the observers and onActivityCreated write to them through
        // those fields.
        val header = addView(R.layout.tab_find_channel_head)    //频道列表头部
        header.run {
            //首页官方推荐
            officialRecommendation = findViewById<TextView>(R.id.tv_official_recommendation)
            //首页热门推荐
            hotRecommendTitle = findViewById<TextView>(R.id.tv_hot_recommend)
            //首页推荐频道布局集合控件
            rlFollowLayout = findViewById<RelativeLayout>(R.id.rlFollowLayout)
            //首页推荐频道列表RV控件
            rvFollowList = findViewById<TitanRecyclerView>(R.id.rvFollowList)
            //首页搜索框
            findViewById<CardView>(R.id.search)?.let {
                it.setOnClickListener {
                    // The search screen opens only when Utils.isFastClick() returns true.
                    if (Utils.isFastClick()) {
                        // Opens ChannelSearchFragment through StartFragmentActivity, passing the
                        // fragment class and the title under the keys it is launched with.
                        StartFragmentActivity.startActivity(mActivity, Bundle().also {
                            it.putSerializable("EXTRA_FRAGMENT_CLS", ChannelSearchFragment::class.java)
                            it.putString("EXTRA_TITLE_TYPE", "搜索频道和come号")
                        })
                    }

                }
            }
            mLvOfficialRecommendation =
                findViewById<TitanRecyclerView>(R.id.trv_official_recommendation_viewpager) //官方推荐横向列表
        }
        channelFollowAdapter.setHeaderView(header)
        // Gives the official strip its horizontal layout manager, adapter and click handler once
        // the header views exist.
        showOfficialRecommendationItem()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //频道类型
        rvFollowList?.adapter = bookAdapter
        requireView().findViewById<TitanRecyclerView>(R.id.findChannelListView)?.adapter = channelFollowAdapter
        requireView().findViewById<TitanRecyclerView>(R.id.findChannelListView)?.setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.findChannelListView)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (AppUtils.isDestroy(activity)) {
                    return
                }
                // 快速滑动时暂停图片加载，其余情况恢复
                when (newState) {
                    // Idle and dragging always resume loading. In any other state, such as
                    // settling, loading pauses when the last dy is below 0 or above 100. For
                    // example, dy 150 or -20 pauses, while dy 40 resumes.
                    RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING -> {
                        GlideApp.with(context!!).resumeRequests()
                    }
                    else -> if (recyclerDy < 0 || 100 < recyclerDy) {
                        GlideApp.with(context!!).pauseRequests()
                    } else {
                        GlideApp.with(context!!).resumeRequests()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                // Assumes the list uses a LinearLayoutManager; any other layout manager would make
                // this cast throw.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Runs only while scrolling down and the last item of the list is fully visible.
                if (dy > 0 && lastVisibleItemPosition == layoutManager.itemCount - 1 && lastVisibleItemPosition == layoutManager.findLastCompletelyVisibleItemPosition()) {
                    onLoadMore()
                }
            }
        })
    }

    // 跟随订阅内容
    private fun createTemporary(): QuickAdapter<Topics> {
        // Starts with an empty list; observers later replace its data with the topics from each
        // result.
        return object : QuickAdapter<Topics>(R.layout.fragment_channel_follow_item_list, ArrayList<Topics>()) {
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Topics?) {
                super.bindView(holder, position, model)
                if (model != null && holder != null) {
                    holder.itemView.findViewById<TextView>(R.id.tvChannelNum)?.let {
                        // The badge is blank when unreadNum is null or zero; for example, 3 shows
                        // "3".
                        it.text = if ((model.unreadNum?.toInt() ?: 0) == 0) "" else model.unreadNum.toString()
                    }
                    val photoPath = model.cover
                    ImageLoadUtil.loadImageCircle(
                        photoPath,
                        holder.itemView.findViewById<ImageView>(R.id.ivChannelAvatar),
                        100,
                        0,
                        1000
                    )
                    holder.itemView.findViewById<TextView>(R.id.tvChannelName)?.text = model.name
                    holder.itemView.findViewById<TextView>(R.id.tvChannelContent)?.text = model.text

                    holder.itemView.setOnClickListener {
                        if (Utils.isFastClick()) {
                            // The badge is cleared only on the view, not in the model, so
                            // rebinding this item shows model.unreadNum again.
                            holder.itemView.findViewById<TextView>(R.id.tvChannelNum)?.text = ""
                            // Opens ChannelClassificationFragment with the topic's name, or an
                            // empty string when it is null, and its id.
                            CommonFragmentActivity.Launcher(holder.itemView.context)
                                .setString("title", model.name ?: "")
                                .setLong("item", model.id)
                                .setFragmentCls(ChannelClassificationFragment::class.java)
                                .launch()
                        }
                    }
                }

            }

        }
    }

    // 官方推荐
    private fun createOfficialAdapter(): QuickAdapter<SubTopic> {
        // Items are bound from SubTopic, whose lastBlog decides what the preview shows.
        return object : QuickAdapter<SubTopic>(R.layout.find_channel_book_item, ArrayList<SubTopic>()) {
            //官方推荐适配器
            @SuppressLint("ResourceAsColor")
            override fun bindView(holder: AutoViewHolder?, position: Int, model: SubTopic?) {
                super.bindView(holder, position, model)
                val iconFace = holder?.get(R.id.iv_item_icon) as ImageView? //左边头像
                val bookName = holder?.get(R.id.tv_book_name) as TextView?  //频道名称
                val bookContent =
                    holder?.get(R.id.tv_book_content) as TextView? //频道内容
                val channelIcon = holder?.get(R.id.channelItemAudioImg) as ImageView?   //右上角音乐图标

                val layoutParams = holder?.itemView?.layoutParams
                // Every item gets the left margin. Only the last item gets a right margin, and the
                // others are set back to 0 because views are reused: a view that was last would
                // otherwise keep its margin in the middle of the list.
                if (layoutParams is RecyclerView.LayoutParams) {
                    //每一项设置左边距
                    (holder!!.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin =
                        getDim(R.dimen.margin14)
                }
                val dataSize = mAdapter.data.size
                if (dataSize - 1 == position) {
                    //最后一项设置右边距
                    if (holder?.itemView?.layoutParams is RecyclerView.LayoutParams) {
                        (holder!!.itemView.layoutParams as RecyclerView.LayoutParams).rightMargin =
                            getDim(R.dimen.margin14)
                    }
                } else if (holder?.itemView?.layoutParams is RecyclerView.LayoutParams) {
                    (holder!!.itemView.layoutParams as RecyclerView.LayoutParams).rightMargin = 0
                }

                // The preview follows a fixed order: images first, then video, then music, then
                // title or description. Only the first case that matches is applied.
                model?.let { it1 ->
                    //依次判断是否，带图片图片更新，带视频，带音乐，带文字
                    it1.lastBlog?.also {
                        val imgs = it.imgs
                        when {
                            //判断带图片更新
                            !imgs.isNullOrEmpty() -> {
                                channelIcon?.visibility = View.GONE
                                iconFace?.visibility = View.VISIBLE
                                bookContent?.text = it.desc
                                imgs.let {
                                    ImageLoadUtil.loadImage(
                                        ImageLoadUtil.aliSMUrl(it.first().url),
                                        iconFace
                                    )
                                }
                            }
                            //判断带视频更新内容
                            it.video != null -> {
                                channelIcon?.visibility = View.GONE
                                iconFace?.visibility = View.VISIBLE
                                bookContent?.text = it.desc
                                val coverUrl = it.video?.coverUrl
                                // The cover is loaded only when coverUrl is non-empty.
                                if (!coverUrl.isNullOrEmpty()) {
                                    it.video!!.let {
                                        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(it.coverUrl), iconFace)
                                    }
                                }

                            }
                            //判断带音乐更新
                            it.music != null -> {
                                // Music swaps the avatar for the audio icon. A non-blank name is
                                // wrapped in 《》, so "Song" shows as "《Song》"; a blank name falls
                                // back to the description.
                                channelIcon?.visibility = View.VISIBLE
                                iconFace?.visibility = View.GONE
                                if (it1.lastBlog!!.music != null) {//如果有音乐
                                    if (!it1.lastBlog!!.music!!.name.isNullOrBlank()) {
                                        //有音乐名称就用书名号包裹显示音乐名称
                                        bookContent?.let { it2 ->
                                            it2.text =
                                                "《" + it1.lastBlog!!.music!!.name + "》"
                                        }
                                    } else { //音乐名称为空白就显示内容
                                        bookContent?.let { it2 ->
                                            it2.text =
                                                it1.lastBlog!!.desc
                                        }
                                    }

                                }
                            }
                            //判断带文字更新
                            it.title != null || it.desc != null -> {
                                // A non-empty title is preferred over the description, and both
                                // images are hidden for text-only previews.
                                if (it.title?.isNotEmpty() == true) {
                                    channelIcon?.visibility = View.GONE
                                    iconFace?.visibility = View.GONE
                                    bookContent?.let { it2 ->
                                        it2.text =
                                            it.title

                                    }
                                }
                                //判断带文章更新内容

                                else if (it.desc?.isNotEmpty() == true) {
                                    channelIcon?.visibility = View.GONE
                                    iconFace?.visibility = View.GONE
                                    bookContent?.let { it2 ->
                                        it2.text =
                                            it.desc

                                    }
                                }
                            }
                        }
                    }

                    // The name is set even when lastBlog is null.
                    bookName?.let { it2 ->
                        it2.text = it1.name
                    }
                }

            }


        }
    }

    //官方推荐
    @SuppressLint("WrongConstant")
    fun showOfficialRecommendationItem() {
        mLvOfficialRecommendation?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = mAdapter

            // Clicks read the item at the clicked position from mAdapter and open
            // ChannelClassificationFragment with its name and id, again only when
            // Utils.isFastClick() returns true.
            setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                override fun onItemClick(recyclerView: RecyclerView?, view: View?, position: Int, id: Long) {
                    if (Utils.isFastClick()) {
                        val model = mAdapter.getItem(position) as SubTopic
                        CommonFragmentActivity.Launcher(mActivity)
                            .setString("title", model.name)
                            .setLong("item", model.id)
                            .setFragmentCls(ChannelClassificationFragment::class.java)
                            .launch()
                    }
                }
            })
        }


    }

    /**
     * A pull-to-refresh reloads the first page and the official recommendations, then scrolls the
     * main list to the top.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        channelData.followChannel(0, true)
        channelData.getRecommendTopics()
        requireView().findViewById<TitanRecyclerView>(R.id.findChannelListView)?.scrollToPosition(0)
    }

    /**
     * When mPrev is 0 there is no next page, so no request is made.
     */
    override fun onLoadMore() {
        if (mPrev == 0L) return
        channelData.followChannel(mPrev, false)
    }

    /**
     * On refresh the hash is cleared and the adapter's data is replaced; otherwise only topics not
     * seen before are appended. For example, with the hash holding {A, B}, a load-more list [B, C,
     * C] appends just [C], while a refresh with [A, A] leaves the data as [A].
     */
    private fun removeRepeatList(list: MutableList<SubTopic>, isRefresh: Boolean) {
        val finalData = mutableListOf<SubTopic>()
        if (isRefresh) hash.clear()
        list.forEach {
            if (hash.add(it)) {
                finalData.add(it)
            }
        }
        if (isRefresh) {
            mAdapter.data = finalData
        } else {
            mAdapter.addDataEnd(finalData)
        }
    }
}
