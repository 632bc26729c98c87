/*
 * Shows the current account's favorited blogs as a paged list, fetched through
 * BlogVM.iFavoriteBlogs. The first page is requested in onCreateView with cursor 0 and the refresh
 * flag, and pull-to-refresh repeats that call. Later pages pass the prev cursor saved from the
 * last response. Each response arrives through the LiveData observer, which stores the cursor and
 * the more flag, hands the blogs to the GroupAdapter and scrolls to the top after a refresh.
 * Further pages are requested both by the list's own load-more callback and by the scroll
 * listener.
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
 * Description: 收藏的博客列表
 */
class FavoriteBlogsFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener{

    // Paging cursor copied from each response's prev; 0 asks for the first page. onLoadMore
    // unwraps it with !!, so it must be non-null by then.
    private var mPrev: Long? = 0
    private val blogVm: BlogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }
    // Built lazily on first use and reads the synthetic recyclerView, so it must not be touched
    // before the view has been created.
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
    // Starts false, so scroll-triggered loads stay off until a response reports that more pages
    // exist.
    private var hasMore = false
    // Vertical delta from the latest onScrolled call, read by the scroll-state check that toggles
    // image loading.
    private var recyclerDy = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requested before any observer exists; LiveData delivers its latest value when the
        // observer subscribes in onActivityCreated, so the first page is not lost. Requires a
        // logged-in uid.
        blogVm.iFavoriteBlogs(FCAccount.mInstance.uid!!,0,true)
        return setView(R.layout.fragment_common_list, true, false, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mRefreshView?.setEnableOverScrollDrag(false)
        blogVm.iFavoriteBlogs.observe(this, Observer<LiveResult<DynamicResp?>?> { result ->
            cancelRefresh()
            hideProgressBar()
            if (result?.error != null || result?.data == null) {
                return@Observer
            }
            mPrev = result.data.prev
            hasMore = result.data.more
            recyclerView.setHasMore(hasMore)
            if (result.data.blogs != null) {
                // removeDuplicate receives the VM's isRefresh flag together with the page.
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
                // With no further pages the listener does nothing, not even recording recyclerDy.
                if (!hasMore) return
                recyclerDy = dy
                val layoutManger = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManger.findLastVisibleItemPosition()
                val lastPosition = recommendAdapter.data?.size?.minus(3)
                // Loads the next page when the last visible row is the third from the end; with 20
                // items that is position 17. Otherwise it loads when the last visible row is fully
                // shown, which holds when the whole list fits on screen.
                if (lastPosition != null && lastVisibleItem == lastPosition) {
                    onLoadMore()
                } else {
                    if (lastVisibleItem == layoutManger.findLastCompletelyVisibleItemPosition()) {
                        onLoadMore()
                    }
                }
            }
        })
    }

    // Shared by the list's load-more callback and the scroll listener; passes refresh false and
    // the saved cursor.
    override fun onLoadMore() {
        blogVm.iFavoriteBlogs(FCAccount.mInstance.uid!!,mPrev!!,false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        blogVm.iFavoriteBlogs(FCAccount.mInstance.uid!!,0,true)
    }
}
