/*
 * Shows the video feed as a two-column grid that pages through VideoListVM. refresh() clears the
 * mPrev cursor and asks for the first page using cache-and-remote. onLoadMore, called by
 * TitanRecyclerView or by the scroll listener near the end of the list, asks for the page after
 * mPrev with no cache. Every result comes to the observer registered in onCreate, which saves the
 * next cursor, updates hasMore, scrolls to the top on refresh and passes the blogs to the adapter.
 */
package com.jalbetra.finechat.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.view.recycleview.divider.GridDividerItemDecoration
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.jalbetra.finechat.home.fragment.BallFragment
import com.jalbetra.finechat.video.adapter.FeedVideoAdapter
import com.jalbetra.finechat.video.vm.VideoListVM
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy

/**
 * des   : 视频列表页面碎片
 */
class FeedVideoFragment: BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    private var mPrev: Long? = null

    /**
     * The view model comes from the application's ViewModelStore, not this fragment's, so one
     * instance and its list outlive this fragment and are shared with anything else that asks the
     * same store.
     */
    private val videoListVM by lazy { ViewModelProvider(App.mInstance!!.viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(App.mInstance!!)).get(VideoListVM::class.java) }

    private val feedVideoAdapter by lazy {
        FeedVideoAdapter()
    }

    // 加载viewModel数据
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 收到刷新事件时，自动刷新页面
        LiveEventBus.get<Any>("refresh").observe(this, { any: Any? ->
            if (any == 1) {
                mRefreshView?.autoRefresh()
            }
        })

        // 处理视频列表结果
        videoListVM.videoListResult.observe(this, { result: LiveResult<BlogListResp>? ->
            cancelRefresh()
            // Refresh and progress indicators are stopped before the null check, so they also end
            // when a result carries no data.
            hideProgressBar()
            result?.data ?: return@observe

            // prev from the response becomes the cursor for the next onLoadMore request; more
            // tells the list whether further pages exist.
            mPrev = result.data!!.prev
            requireView().findViewById<TitanRecyclerView>(R.id.worldListView).setHasMore(result.data!!.more)

            if (videoListVM.isRefresh) {
                requireView().findViewById<TitanRecyclerView>(R.id.worldListView)?.scrollToPosition(0)
            }

            result.data!!.blogs?.let {
                // The adapter merges the new blogs, using the refresh flag to decide how they join
                // the current data. Its resulting list is then written back to the view model.
                feedVideoAdapter.removeRepeatList(it, videoListVM.isRefresh)
                videoListVM.updateList(feedVideoAdapter.data)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.home_feed_video, true, false, container)
    }

    // 初始化一些数据
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRefreshView?.setEnableLoadMore(false)
        mRefreshView?.setEnableFooterTranslationContent(false)

        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).apply {
            layoutManager = androidx.recyclerview.widget.GridLayoutManager(this@FeedVideoFragment.context, 2)
        }

        // 添加分割线
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).addItemDecoration(GridDividerItemDecoration(
            getDim(R.dimen.line)
        ))

        // 设置适配器和加载更多
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).adapter = feedVideoAdapter
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.worldListView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Requests the next page when isLastVisiable(6) is true, so loading starts before
                // the very last item is reached.
                if (recyclerView.isLastVisiable(6)) {
                    onLoadMore()
                }
            }
        })
        // 开始刷新页面
        refresh()

        // 点击入口打开BallFragment
        requireView().findViewById<ImageView>(R.id.ballEntry).setOnClickListener {
            if (Utils.isFastClick()) CommonFragmentActivity.Launcher(context).setFragmentCls(BallFragment::class.java).launch()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        refresh()
    }

    private fun refresh() {
        // Resetting the cursor to null makes getVideoList fetch from the start. Passing true marks
        // the result as a refresh, which makes the observer scroll to the top.
        mPrev = null
        videoListVM.getVideoList(mPrev, true, CacheStrategy.cacheAndRemote())
    }

    override fun onLoadMore() {
        // Uses the cursor saved from the last result and no cache, so each page comes from the
        // remote source.
        videoListVM.getVideoList(mPrev, false, CacheStrategy.none())
    }
}
