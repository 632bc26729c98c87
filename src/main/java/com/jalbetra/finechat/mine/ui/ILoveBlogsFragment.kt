/*
 * Shows the blogs the current account has liked as a paged list loaded through BlogVM.iLoveBlogs.
 * onCreateView and pull-to-refresh ask for the first page with cursor 0 and the refresh flag.
 * onLoadMore asks for the next page with the prev cursor kept from the last response. The LiveData
 * observer stores that cursor and the more flag, passes the blogs to the GroupAdapter and jumps to
 * the top after a refresh. Scroll-driven loads go through loadMoreOnScroll, which checks the
 * stored more flag, while the list view's own load-more callback calls onLoadMore directly.
 */
package com.jalbetra.finechat.mine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.home.remote.resp.DynamicResp
import com.youzan.titan.TitanRecyclerView
import kotlinx.android.synthetic.main.fragment_common_list.*

/**
 * Description: 我喜欢的博客:列表
 */
class ILoveBlogsFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener{
    // Cursor for the next page, taken from each response's prev; 0 means the first page.
    // onLoadMore unwraps it with !!, so it must not be null there.
    private var mPrev: Long? = 0
    // Starts true, so scrolling may request a page before any response has arrived.
    private var mHasMore = true
    private val blogVm: BlogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }
    // Created on first access and reads the synthetic recyclerView, so it is only valid once the
    // view exists.
    private val recommendAdapter by lazy {
        GroupAdapter.Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVm)
            .setTitanRecyclerView(recyclerView)
            .setMainChannel(false)
            .setFollow(false)
            .builder()
    }
    private var recyclerDy = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Fires before the observer is attached in onActivityCreated; LiveData hands its latest
        // value to a new observer, so this first response still reaches it. Needs a logged-in uid.
        blogVm.iLoveBlogs(FCAccount.mInstance.uid!!,0,true)
        return setView(R.layout.fragment_common_list, true, false, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        blogVm.iLoveBlogs.observe(this, Observer<LiveResult<DynamicResp?>?> { result ->
            cancelRefresh()
            hideProgressBar()
            if (result?.error != null || result?.data == null) {
                return@Observer
            }
            mPrev = result.data.prev
            // The more flag is handed to the list view; a local copy gates the
            // scroll-triggered loads below.
            mHasMore = result.data.more
            recyclerView.setHasMore(result.data.more)
            if (result.data.blogs != null) {
                // The VM's isRefresh flag travels with the page into removeDuplicate.
                recommendAdapter.removeDuplicate(result.data.blogs!!,blogVm.isRefresh)
            }
            if (blogVm.isRefresh) {
                recyclerView.scrollToPosition(0)
            }
        })
        recyclerView.adapter = recommendAdapter
        recyclerView.setOnLoadMoreListener(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Image requests are toggled only while AppUtils.isDestroy reports the activity
                // alive; the Glide calls unwrap context with !!.
                if (!AppUtils.isDestroy(activity)) {
                    // image loading is only paused while settling after a fast fling
                    if (newState == RecyclerView.SCROLL_STATE_IDLE || recyclerDy in 0..100 || recyclerView.scrollState == -1 || recyclerView.scrollState == RecyclerView.VERTICAL || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        GlideApp.with(context!!).resumeRequests()
                    } else {
                        GlideApp.with(context!!).pauseRequests()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Recorded on every scroll, whatever the more flag says, for the image-loading
                // check above.
                recyclerDy = dy
                val layoutManger = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManger.findLastVisibleItemPosition()
                val lastPosition = recommendAdapter.data?.size?.minus(3)
                // With 20 items the trigger row is position 17. If that is not the last visible
                // row, a load is still tried when the last visible row is fully on screen, as
                // happens when the list is shorter than the screen.
                if (lastPosition != null && lastVisibleItem == lastPosition) {
                    loadMoreOnScroll()
                } else {
                    if (lastVisibleItem == layoutManger.findLastCompletelyVisibleItemPosition()) {
                        loadMoreOnScroll()
                    }
                }
            }
        })
    }

    override fun onLoadMore() {
        blogVm.iLoveBlogs(FCAccount.mInstance.uid!!,mPrev!!,false)
    }

    // Gates only the scroll-triggered loads; pull-to-refresh and the list's load-more callback
    // bypass it.
    private fun loadMoreOnScroll() {
        if (mHasMore) onLoadMore()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        blogVm.iLoveBlogs(FCAccount.mInstance.uid!!,0,true)
    }
}
