/*
 * Shows a paged list of blogs from RecycleVM, plus a title-bar action that clears them all after
 * the user confirms. getBlogs(context, cursor, isRefresh) delivers pages to blogsResult; the
 * observer hands each non-empty page to GroupAdapter and keeps the last blog id as the cursor for
 * the next page. clearWaste reports through clearWasteResult, which empties the adapter. A scroll
 * listener resumes or pauses Glide image requests and starts the next load when the last visible
 * row is three from the end.
 */
package com.jalbetra.finechat.blog.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.view.DialogView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.blog.vm.RecycleVM
import com.jalbetra.finechat.widget.BaseTitleBar
import kotlinx.android.synthetic.main.fragment_common_list.*

class BlogRecycleFragment : BaseFragment(), ITitleBar, View.OnClickListener {

    companion object {
        fun newInstance(): BlogRecycleFragment {
            return BlogRecycleFragment().apply {
            }
        }
    }

    // Built in onViewCreated and null before that.
    private var reductionAdapter: GroupAdapter? = null
    private var blogVM: BlogVM? = null
    private var blogListVM: RecycleVM? = null
    // Holds the dy of the latest onScrolled call, which the scroll-state handler reads.
    private var recyclerDy: Int = 0

    // Id of the last blog on the most recent non-empty page, used as the paging cursor; it is 0
    // until a page arrives.
    private var beforeBid: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both view models are scoped to this fragment and are created here, before onViewCreated
        // dereferences them with !!.
        blogVM = ViewModelProviders.of(this).get(BlogVM::class.java)
        blogListVM = ViewModelProviders.of(this).get(RecycleVM::class.java)

        return setView(R.layout.fragment_common_list, true, true, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load runs as a refresh with no cursor. It can start before the observers are
        // attached because LiveData gives a new observer its latest value.
        blogListVM?.getBlogs(context!!, null, true)
        blogListVM?.clearWasteResult?.observe(this, Observer {
            hideProgressBar()
            cancelRefresh()
            // The adapter is cleared only when the clear request returns data with no error.
            if (it != null && it.error == null && it.data != null) {
                reductionAdapter?.clearData()
            }
        })
        blogListVM?.blogsResult?.observe(this, Observer {
            hideProgressBar()
            cancelRefresh()
            if (it != null && it.error == null && isNotNullAndEmpty(it.data!!.blogs)) {
                recyclerView.setHasMore(false)
                // On a refresh the list jumps to the top before the new page goes into the
                // adapter.
                if (recyclerView != null && blogListVM!!.isRefresh) {
                    recyclerView.scrollToPosition(0)
                }
                reductionAdapter?.removeDuplicate(it.data!!.blogs!!, blogListVM!!.isRefresh)
                // For example, a page with ids 90, 85 and 80 sets beforeBid to 80, and the next
                // onLoadMore passes 80 to getBlogs.
                beforeBid = it.data!!.blogs!!.last().id
            }
        })

        // The adapter shares both view models and the recycler view, with reduction mode on and
        // the main-channel and follow modes off.
        reductionAdapter = GroupAdapter.Builder()
                .setContext(mActivity)
                .setLifecycleOwner(this)
                .setModeVM(blogVM!!)
                .setRecycleVM(blogListVM!!)
                .setTitanRecyclerView(recyclerView)
                .setIsReduction(true)
                .setMainChannel(false)
                .setFollow(false)
                .builder()

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = reductionAdapter

        //图片加载滚动状态
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Stops here when AppUtils reports the activity destroyed, so Glide is not called
                // with a dead context.
                if (AppUtils.isDestroy(activity)) {
                    return
                }
                // Requests resume when the state is idle, settling or dragging, or when the last
                // dy was between 0 and 100; for example, dy 40 resumes them. They are paused only
                // when none of these conditions holds.
                if (newState == RecyclerView.SCROLL_STATE_IDLE ||
                        recyclerDy in 0..100 ||
                        recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING ||
                        recyclerView.scrollState == -1 ||
                        newState == RecyclerView.SCROLL_STATE_SETTLING
                ) {
                    GlideApp.with(context!!).resumeRequests()
                } else {
                    GlideApp.with(context!!).pauseRequests()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                val itemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // For example, with 20 items this is 17, so loading starts when position 17
                // becomes the last visible row; because the check is for equality, the load starts
                // on reaching that exact row.
                val itemCount = reductionAdapter?.data?.size?.minus(3)
                if (itemCount != null && itemPosition == itemCount && mRefreshView != null) {
                    onLoadMore(mRefreshView!!)
                }
            }
        })
    }

    private lateinit var titleBar: BaseTitleBar
    // Kept so onClick can tell whether the action text was tapped; onClick throws if it runs
    // before this method.
    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        this.titleBar = titleBar
        titleBar.setTitle(R.string.settings_history_box)
        titleBar.setActionText(R.string.blog_one_key_clear)
        titleBar.mTextAction?.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == titleBar.mTextAction) {
            DialogView.create(context!!)
                    .setContentOnly(R.string.blog_one_key_clear_tip)
                    .setListener(object : DialogView.DialogOnClickListener {
                        override fun onDialogClick(isCancel: Boolean, content: String?) {
                            if (isCancel) {
                                return
                            }
                            // The progress bar shown here is hidden by the clearWasteResult
                            // observer.
                            blogListVM!!.clearWaste()
                            showProgressBar()
                        }
                    }).show()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // A refresh always reloads the first page with no cursor.
        blogListVM!!.getBlogs(context!!, null, true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        super.onLoadMore(refreshLayout)
        // If no page has arrived yet, the cursor passed here is still 0.
        blogListVM!!.getBlogs(context!!, beforeBid, false)
    }
}
