/*
 * Shows a paged blog list in a TitanRecyclerView and leaves the fetching to a BaseBlogListVM that
 * the subclass supplies. onViewCreated builds the adapter, attaches a scroll listener and asks for
 * the first page with a null cursor. Results come back through onResult and onError. The isLoad
 * flag blocks repeated load-more requests while one is pending. beforeBid keeps the id of the last
 * blog received, and load-more sends it as its cursor, while pull-to-refresh starts again from
 * null. The scroll listener also pauses and resumes Glide image requests according to the scroll
 * state.
 */
package com.jalbetra.finechat.blog.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseActivity
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.blog.vm.BaseBlogListVM
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.youzan.titan.TitanRecyclerView

/**
 * 获取动态列表Fragment
 */
abstract class BaseBlogListFragment<T : BaseBlogListVM> : BaseFragment(), BaseBlogListVM.BlogResultListener {
    /**
     * Built in onCreate by createBlogListVM, so it is ready before onViewCreated issues the first
     * request.
     */
    protected lateinit var blogListVM: T
    /**
     * Scoped to this fragment through ViewModelProviders and handed to the adapter as its view
     * model.
     */
    protected lateinit var blogVM: BlogVM

    /**
     * Holds the latest vertical scroll delta from onScrolled so that onScrollStateChanged can read
     * it.
     */
    private var recyclerDy = 0
    /**
     * Becomes true when a scroll triggers load-more, and is cleared in onResult or onError so a
     * later scroll can trigger again.
     */
    private var isLoad = false
    protected var adapter: GroupAdapter? = null
    /**
     * Starts at 0, but the first request passes null rather than this value; it only counts once a
     * non-empty page has arrived.
     */
    private var beforeBid: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        blogListVM = this.createBlogListVM()
        blogVM = ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_common_list, true, true, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVM)
                .setTitanRecyclerView(view.findViewById<TitanRecyclerView>(R.id.recyclerView))
                .setIsReduction(true)
                .setMainChannel(false)
                .setFollow(false)
                .builder()

        view.findViewById<TitanRecyclerView>(R.id.recyclerView)?.adapter = adapter
        // The list starts without a has-more state, and onError sets it back to false.
        view.findViewById<TitanRecyclerView>(R.id.recyclerView)?.setHasMore(false)
        view.findViewById<TitanRecyclerView>(R.id.recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy

                // 判断是否滑到倒数第三个
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Loads the next page when the last visible position reaches three before the
                // end. With 20 items, this happens when position 17 or later becomes the last visible one.
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // This is null when the adapter or its data is null, and then no load happens.
                // With fewer than three items the threshold is negative: for 2 items it is -1, so
                // any visible position, even -1 when nothing is laid out, triggers a load.
                val totalItemCount = adapter?.data?.size?.minus(3)

                // mRefreshView must be present because onLoadMore takes it as an argument.
                if (!isLoad && totalItemCount != null && lastVisibleItem >= totalItemCount && mRefreshView != null) {
                    // Set before the call so that the onScrolled events that keep arriving do not
                    // start a second request.
                    isLoad = true
                    onLoadMore(mRefreshView!!)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Skips the Glide calls once AppUtils.isDestroy reports the activity as destroyed,
                // since those calls force-unwrap context.
                if (AppUtils.isDestroy(activity)) {
                    return
                }

                // 默认要加载
                when {
                    // Images resume when scrolling stops, when the last delta was between 0 and
                    // 100, or while the user drags. A scroll up gives a negative dy, which falls
                    // outside 0..100, so it relies on the other conditions.
                    newState == RecyclerView.SCROLL_STATE_IDLE ||
                            (recyclerDy in 0..100) ||
                            recyclerView.scrollState == -1 ||
                            recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING -> GlideApp.with(context!!).resumeRequests()

                    // Pausing only happens when none of the branches above matches.
                    newState == RecyclerView.SCROLL_STATE_SETTLING -> GlideApp.with(context!!).resumeRequests()

                    else -> GlideApp.with(context!!).pauseRequests()
                }
            }
        })


        // The initial load passes a null cursor with refresh set to true.
        blogListVM.getBlogs(null, true, this)
    }

    /**
     * The refresh spinner is cancelled and isLoad is cleared before the empty check, so an empty
     * page still ends the loading state. An empty page also leaves beforeBid unchanged.
     */
    override fun onResult(it: BlogListResp) {
        cancelRefresh()
        isLoad = false
        if (it.blogs == null || it.blogs.isEmpty()) {
            return
        }

        // On a refresh the list jumps back to the top before the new page goes in.
        if (view?.findViewById<TitanRecyclerView>(R.id.recyclerView) != null && blogListVM.isRefresh) {
            view?.findViewById<TitanRecyclerView>(R.id.recyclerView)?.scrollToPosition(0)
        }

        // Passes the page together with the VM's isRefresh flag to the adapter's removeDuplicate.
        adapter?.removeDuplicate(it.blogs, blogListVM.isRefresh)
        // The next cursor is the last blog's id. For a page with ids 90 down to 71, the following
        // load-more asks for beforeBid=71.
        beforeBid = it.blogs.last().id
    }

    protected open fun onRefreshSuccess(it: BlogListResp){

    }

    /**
     * Clearing isLoad lets a later scroll try loading again.
     */
    override fun onError(e: Throwable) {
        isLoad = false
        view?.findViewById<TitanRecyclerView>(R.id.recyclerView)?.setHasMore(false)
    }

    protected fun refresh() {
        // beforeBid is not reset here; the next non-empty result overwrites it.
        blogListVM.getBlogs(null, true, this)
    }

    /**
     * An overridable builder whose settings match the adapter built in onViewCreated.
     */
    protected open fun createAdapter(blogVM: BlogVM, lifecycleOwner: LifecycleOwner, context: BaseActivity, recyclerView: TitanRecyclerView): GroupAdapter {
        return GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVM)
                .setTitanRecyclerView(recyclerView)
                .setMainChannel(false)
                .setIsReduction(true)
                .setFollow(false)
                .builder()
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Called from onCreate, before any view exists, so the returned VM must not depend on the
     * view.
     */
    abstract fun createBlogListVM(): T

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        refresh()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)
        // Continues from the last blog received, with refresh set to false.
        blogListVM.getBlogs(beforeBid, false, this)
    }
}
