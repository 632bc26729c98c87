/*
 * Shows a paged list of "who have seen" entries loaded through MineVM. onCreateView asks for the
 * first page, and onActivityCreated observes the whoHaveSeen result, saves the paging cursor mPrev
 * and the more flag mHasMore, and passes the list to the adapter. Later pages reuse the saved
 * cursor and are requested either by the list's load-more callback or by the scroll listener.
 * Pull-to-refresh starts again from cursor 0.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.remote.resp.HaveSeenResp
import com.jalbetra.finechat.mine.vm.MineVM
import com.jalbetra.finechat.user.adapter.WhoHaveSeenAdapter
import com.youzan.titan.TitanRecyclerView
import com.jalbetra.finechat.R
import kotlinx.android.synthetic.main.fragment_who_have_seen.*

class WhoHaveSeen : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {


    private val mineVM by lazy {
        ViewModelProviders.of(this).get(MineVM::class.java)
    }

    private val adapter by lazy {
        WhoHaveSeenAdapter()
    }

    // Cursor taken from the last successful response and sent back as the start of the next page;
    // 0 means start from the top.
    private var mPrev = 0L
    // Copy of the server's more flag, so the scroll listener stops asking once the server reports
    // no further pages.
    private var mHasMore = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The observer is added later, in onActivityCreated, but LiveData gives its latest value
        // to an observer when it becomes active, so an early answer still arrives.
        mineVM.whoHaveSeen(0L, true)
        return setView(R.layout.fragment_who_have_seen, true, false, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mineVM.whoHaveSeen.observe(viewLifecycleOwner,object: Observer<LiveResult<HaveSeenResp>> {
            override fun onChanged(respLiveResult: LiveResult<HaveSeenResp>?) {
                // Both indicators are cleared on every emission, errors included, so a failed
                // request does not leave a spinner showing.
                cancelRefresh()
                hideProgressBar()
                if (respLiveResult != null && respLiveResult.error == null) {
                    mPrev = respLiveResult.data!!.prev
                    mHasMore = respLiveResult.data!!.more
                    rvWhoHaveSeen.setHasMore(respLiveResult.data!!.more)
                    respLiveResult.data!!.list?.let {
                        // The refresh flag tells the adapter whether to replace or append. A null
                        // list skips this step, but the cursor and more flag above are still
                        // updated.
                        adapter.removeRepeatList(it.toMutableList(),mineVM.isRefresh)
                    }
                    // After a refresh the list jumps back to its first item so the new data is
                    // seen from the top.
                    if (mineVM.isRefresh) rvWhoHaveSeen.scrollToPosition(0)
                }

            }
        })

        rvWhoHaveSeen.layoutManager = LinearLayoutManager(mActivity,RecyclerView.VERTICAL,false)
        rvWhoHaveSeen.setOnLoadMoreListener(this)
        rvWhoHaveSeen.adapter = adapter
        rvWhoHaveSeen.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Load the next page ahead of time when the list nears its end
                val isLastVisiable = recyclerView.isLastVisiable(5)
                // Prefetch happens only while the server reports more pages, using the same cursor
                // call as onLoadMore.
                if (isLastVisiable && mHasMore) {
                    onLoadMore();

                }
            }

        })

    }

    override fun onLoadMore() {
        mineVM.whoHaveSeen(mPrev,false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Cursor 0 with the refresh flag set makes the observer replace the content and scroll to
        // the top.
        mineVM.whoHaveSeen(0L,true)
    }


}
