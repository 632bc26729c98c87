/*
 * Shows a paged list of blog posts for one topic, fetched either as the day's hot list or as the
 * local list, chosen by a type argument. onCreate reads the topic id and type from the arguments,
 * onCreateView starts the first fetch, and onActivityCreated observes ChannelVM's hotDay results
 * and feeds each page into a GroupAdapter. Each non-empty page's prev cursor is stored and sent
 * with the next load-more request, while pull-to-refresh restarts from 0. A scroll listener pauses
 * or resumes Glide image requests based on scroll state and speed, and asks for more items once
 * the last visible row is fully shown.
 */
package com.jalbetra.finechat.find.fragment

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
import com.jalbetra.finechat.find.remote.resp.BlogListResp
import com.jalbetra.finechat.find.vm.ChannelVM
import com.youzan.titan.TitanRecyclerView
import kotlinx.android.synthetic.main.fragment_common_list.*

class DayFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    companion object {

        const val TYPE_DAY_HOT = "DAY_HOT"

        const val TYPE_LOCAL = "LOCAL"

        const val EXTRA_TYPE = "EXTRA_TYPE"

        /**
         * The caller's bundle is copied, so adding EXTRA_TYPE does not change the bundle the
         * caller passed in.
         */
        fun newInstance(bundle: Bundle?, type: String): DayFragment {
            val fragment = DayFragment()
            fragment.arguments = Bundle(bundle)
            fragment.arguments!!.putString(EXTRA_TYPE, type)
            return fragment
        }
    }

    // Read from the "item" argument; getLong gives 0 when that key is absent.
    private var topicId = 0L

    // Holds the dy of the latest onScrolled call, which the drag branch reads to decide whether to
    // pause images.
    private var recyclerDy = 0

    private val channelData: ChannelVM by lazy {
        ViewModelProviders.of(this).get(ChannelVM::class.java)
    }

    private val blogVM: BlogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    // Paging cursor: starts at 0 and is replaced only by pages that contain blogs.
    private var prev: Long? = 0L

    // Any value other than TYPE_DAY_HOT selects the local list.
    private var type: String = TYPE_DAY_HOT//默认

    // Built lazily because it needs recyclerView, which exists only after setView; it is first
    // used in onActivityCreated.
    private val hotAdapter: GroupAdapter by lazy {
        GroupAdapter
            .Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVM)
            .setTitanRecyclerView(recyclerView)
            .setMainChannel(true)
            .setFollow(false)
            .setShowChannel(false)
            .setPage(getPage())
            .builder()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            topicId = it.getLong("item")
            // A missing EXTRA_TYPE falls back to the day-hot list.
            type = it.getString(EXTRA_TYPE, TYPE_DAY_HOT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The refresh flag is true, but prev is sent as the cursor, so a view recreated on a kept
        // fragment reuses the last cursor instead of 0.
        if (type == TYPE_DAY_HOT) {
            channelData.dayHot(topicId, FCAccount.mInstance.uid!!, prev, true)
        } else {
            channelData.local(topicId, FCAccount.mInstance.uid!!, prev, true)
        }
        return setView(R.layout.fragment_common_list, true, false, container)
    }

    override fun getPage(): String {
        return "sub_topic"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bound to viewLifecycleOwner, so results stop arriving once the view is destroyed.
        channelData.hotDay.observe(viewLifecycleOwner, Observer<LiveResult<BlogListResp>> {
            cancelRefresh()
            hideProgressBar()
            // On an error or null data, only the refresh and progress indicators are cleared.
            if (it != null && it.error == null && it.data != null) {
                val resp = it.data
                recyclerView?.setHasMore(it.data?.more)
                // An empty page still updates hasMore but leaves prev and the adapter unchanged.
                if (resp?.blogs.isNullOrEmpty()) {
                    return@Observer
                }
                prev = resp!!.prev
                // channelData.isRefresh tells the adapter whether this page starts a new list or
                // is appended.
                hotAdapter.removeDuplicate(resp.blogs, channelData.isRefresh)
                if (channelData.isRefresh) {
                    recyclerView.scrollToPosition(0)
                }
            }
        })
        recyclerView.adapter = hotAdapter
        recyclerView.setOnLoadMoreListener(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (AppUtils.isDestroy(activity)) {
                    return
                }
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> //拖动
                    {
                        // Worked values: dy = -5 and dy = 50 resume requests, while dy = 150
                        // pauses them during a fast drag.
                        if (recyclerDy < 0 || recyclerDy > 100) {
                            if (recyclerDy < 0) {
                                GlideApp.with(context!!).resumeRequests()
                            } else if (recyclerDy in (1..10)) {
                                GlideApp.with(context!!).resumeRequests()
                            } else {
                                GlideApp.with(context!!).pauseRequests()
                            }
                        } else {
                            GlideApp.with(context!!).resumeRequests()
                        }
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> //惯性滑动
                    {
                        GlideApp.with(context!!).resumeRequests()
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> //滑动停止
                    {
                        GlideApp.with(context!!).resumeRequests()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                val layoutManager: LinearLayoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                // The two positions are equal when the last visible row is fully shown, so
                // reaching the bottom calls the onLoadMore overload with mRefreshView.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.findLastCompletelyVisibleItemPosition()) {
                    mRefreshView?.let { onLoadMore(it) }
                }
            }
        })
    }

    // Cursor 0 restarts the list from the first page.
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        if (type == TYPE_DAY_HOT) {
            channelData.dayHot(topicId, FCAccount.mInstance.uid!!, 0L, true)
        } else {
            channelData.local(topicId, FCAccount.mInstance.uid!!, 0L, true)
        }
    }

    // Continues from the stored prev cursor with refresh false, so the observer appends instead of
    // scrolling to the top.
    override fun onLoadMore() {
        if (type == TYPE_DAY_HOT) {
            channelData.dayHot(topicId, FCAccount.mInstance.uid!!, prev, false)
        } else {
            channelData.local(topicId, FCAccount.mInstance.uid!!, prev, false)
        }
    }
}
