/*
 * Shows a vertically paged video feed backed by an application-scoped VideoListVM, so loaded items
 * outlive this fragment. Refreshes and load-mores both call getVideoList with the `prev` cursor.
 * One observer tells them apart with videoListVM.isRefresh. The manualLoad and manualRefresh flags
 * decide whether a result also moves the list. The host activity, if it implements
 * IVideoListPager, controls the back icon, the comment box and the title/search ball.
 */
package com.jalbetra.finechat.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.fragment.ChannelSearchFragment
import com.jalbetra.finechat.video.adapter.VideoListAdapter
import com.jalbetra.finechat.video.view.VideoPlayRecyclerView
import com.jalbetra.finechat.video.vm.VideoListVM
import kotlinx.android.synthetic.main.fragment_video_list.*

class VideoListFragment : BaseFragment(), VideoPlayRecyclerView.Listener {
    override fun getPage(): String = "video_stream"

    private lateinit var adapter: VideoListAdapter
    // Scoped to the App's ViewModelStore rather than this fragment, so its list survives
    // recreation and is reused in onViewCreated without a new fetch.
    private val videoListVM by lazy { ViewModelProvider(App.mInstance!!.viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(App.mInstance!!)).get(VideoListVM::class.java) }
    private val blogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }
    // Paging cursor: null asks for the first page, and each result's data.prev replaces it for the
    // next loadMore.
    private var prev:Long? = null
    // True only for loads started by the listener's onLoading; scroll-triggered prefetches clear
    // it, so their results append without moving the list.
    private var manualLoad = false
    private var manualRefresh = false

    companion object{
        const val EXTRA_CUR_INDEX = "EXTRA_CUR_INDEX"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = VideoListAdapter(blogVM,this)

        videoListVM.videoListResult.observe(this, Observer {
            // Runs for every result, including one with null data, so the refresh indicator stops
            // even when nothing comes back.
            videoList.cancelRefresh()
            it?.data?.let { data->
                prev = data.prev
                if(videoListVM.isRefresh){
                    // A refresh replaces the items only if it was started by onRefreshing and
                    // returned at least one blog; an empty refresh keeps the current list.
                    if(manualRefresh && data.blogs.isNotNullAndEmpty()){
                        adapter.setData(data.blogs!!)
                        videoList.scrollToPosition(0)
                    }
                }else{
                    adapter.addEnd(data.blogs!!)
                    // After a manual load, the list advances to the next video. For example, with
                    // currentIndex 4 and 10 items it smooth-scrolls to 5; if currentIndex is the
                    // last item, it does not move.
                    if(manualLoad && adapter.currentIndex + 1 < adapter.itemCount){
                        videoList.smoothScrollToPosition(adapter.currentIndex + 1)
                    }
                }
            }
            // Both flags are reset after each result, whether or not it carried data.
            manualLoad = false
            manualRefresh = false
        })

        LiveEventBus.get<Any>("refresh").observe(this, Observer {
            if(it == 1){
                // The observer follows the fragment lifecycle, not the view's, so the synthetic
                // view can be null here.
                if(videoList != null){
                    videoList.autoRefresh()
                    ballEntry.visibility = View.GONE
                }
            }
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_video_list, false, false, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        videoList.setAdapter(adapter)
        videoList.setListener(this)

        videoList.recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Prefetches the next page as the list nears its end; clearing manualLoad keeps
                // this prefetch from triggering the auto-advance.
                if(recyclerView.isLastVisiable(2)){
                    manualLoad = false
                    loadMore()
                }
            }
        })

        //直接加载之前取出的数据
        if(videoListVM.list.isNotNullAndEmpty()){
            // Restores the shared list, then jumps to the requested index only if it exists. For
            // example, index 7 with 5 items is ignored.
            adapter.setData(videoListVM.list!!)
            arguments?.getInt(EXTRA_CUR_INDEX,0)?.let { position ->
                if(position < adapter.itemCount) videoList.recyclerView.scrollToPosition(position)
            }
        }else{
            // With no cached items, the first page is fetched as a manual refresh, so the result
            // replaces the adapter data.
            onRefreshing()
        }


        if(activity is IVideoListPager){
            val pagerContainer = activity as IVideoListPager
            //显示返回按钮
            if(pagerContainer.isShowBackIcon()){
                ivBack.visibility = View.VISIBLE
                ivBack.setOnClickListener {
                    activity?.finish()
                }
            }

            //显示底部编辑框
            adapter.isShowBottomCommentView = pagerContainer.isShowBottomCommentView()

            //显示标题，点击悬浮球搜索频道
            if(pagerContainer.showTitle()){
                feedVideoTitle.visibility = View.VISIBLE
                ballEntry.setOnClickListener {
                    // Utils.isFastClick gates the launch of the channel search screen.
                    if (Utils.isFastClick()) {
                        CommonFragmentActivity.Launcher(context)
                                .setFragmentCls(ChannelSearchFragment::class.java)
                                .setString("EXTRA_TITLE_TYPE", "搜索频道和come号")
                                .launch()
                    }
                }
            }

        }
    }

    override fun onLoading() {
        manualLoad = true
        loadMore()
    }

    override fun onRefreshing() {
        manualRefresh = true
        // Resetting the cursor makes the request start from the first page.
        prev = null
        videoListVM.getVideoList(prev,true)
    }

    override fun onStartPullDown() {
        ballEntry.visibility = View.GONE
    }

    private fun loadMore(){
        videoListVM.getVideoList(prev,false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Playback stops whenever the fragment pauses, including when the pager hides it.
        pause()
    }

    override fun onResetFinished() {
    }

    fun play(){
        adapter.resumePlay()
    }

    fun pause(){
        adapter.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared player is released on destroy, since it is held by the manager singleton
        // rather than by this fragment.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer()
    }
}
