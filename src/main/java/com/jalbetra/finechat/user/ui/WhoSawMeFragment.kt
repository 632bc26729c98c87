/*
 * Shows the visitor list under a header of visit counts, with both loaded through MineVM.
 * onCreateView starts two requests, one for the first whoSawMe page and one for visitorsToday.
 * onActivityCreated builds the header, observes both results and wires up the list. Paging saves
 * the response cursor in mPrev, and the scroll prefetch checks adapter.hasMore() instead of a
 * saved flag. Pull-to-refresh reloads only the list from cursor 0.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.base.util.CountUtils
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.mine.model.HaveSeen
import com.jalbetra.finechat.mine.model.VisitorsToday
import com.jalbetra.finechat.mine.remote.resp.HaveSeenResp
import com.jalbetra.finechat.mine.vm.MineVM
import com.jalbetra.finechat.user.adapter.VisitorAdapter
import com.youzan.titan.TitanRecyclerView
import com.jalbetra.finechat.R
import kotlinx.android.synthetic.main.fragment_saw_me_layout.*
import kotlinx.android.synthetic.main.who_hae_seen_header.view.*

class WhoSawMeFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {
    private val mineVM by lazy {
        ViewModelProviders.of(this).get(MineVM::class.java)
    }

    private val adapter by lazy {
        VisitorAdapter<HaveSeen>()
    }

    // Cursor from the last successful list response, passed to the next whoSawMe call; 0 means the
    // first page.
    private var mPrev = 0L


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both requests start before any view exists. Their results reach the observers added in
        // onActivityCreated because LiveData gives its latest value to an observer once it is
        // active.
        mineVM.whoSawMe(0L, true)
        mineVM.visitorsToday()
        return setView(R.layout.fragment_saw_me_layout, true, false, container)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The header is inflated once here and later set on the adapter. The TextViews below are
        // kept in locals so the observer writes into this same header instance.
        val headerView = getView(mActivity, R.layout.who_hae_seen_header)
        val tvVisitorsNum = headerView.tvTotalViewsNum as TextView
        val tvVisitorsTodayNum = headerView.tvVisitorsTodayNum as TextView
        val tvPageViewsTodayNum = headerView.tvPageViewsTodayNum as TextView


        mineVM.visitorsToday.observe(viewLifecycleOwner,object:Observer<LiveResult<VisitorsToday>> {
            override fun onChanged(result: LiveResult<VisitorsToday>?) {
                cancelRefresh()
                // A null result passes the error check, but its null data stops the update. An
                // error result leaves the header counts unchanged.
                if (result?.error==null) result?.data?.let {
                    // totalView goes into the view held as tvVisitorsNum, uniqueVisitor into
                    // today's visitors and pageView into today's page views.
                    tvVisitorsNum.text= CountUtils.getShortCount(it.totalView)
                    tvVisitorsTodayNum.text=CountUtils.getShortCount(it.uniqueVisitor)
                    tvPageViewsTodayNum.text=CountUtils.getShortCount(it.pageView)
                }
            }
        })

        mineVM.whoSawMe.observe(viewLifecycleOwner,object: Observer<LiveResult<HaveSeenResp>>{
            override fun onChanged(listRespLiveResult: LiveResult<HaveSeenResp>?) {
                cancelRefresh()
                hideProgressBar()

                if (listRespLiveResult != null && listRespLiveResult.error == null) {
                    // Stored only on success, so a failed page leaves the cursor where it was and
                    // the next load retries the same position.
                    mPrev = listRespLiveResult.data!!.prev
                    // The more flag goes only to the list view; the scroll listener asks
                    // adapter.hasMore() rather than keeping its own copy.
                    rvWhoSawMe.setHasMore(listRespLiveResult.data!!.more)
                    listRespLiveResult.data!!.list?.let {
                        // The refresh flag decides between replacing and appending. A null list
                        // still updates the cursor and the more flag above.
                        adapter.removeRepeatList(it.toMutableList(),mineVM.isRefresh)
                    }
                    if (mineVM.isRefresh) rvWhoSawMe.scrollToPosition(0)
                }

            }
        })

        // The header is attached before the adapter is set on the list, so it is there from the
        // first layout.
        adapter.setHeaderView(headerView)
        rvWhoSawMe.layoutManager = LinearLayoutManager(mActivity,RecyclerView.VERTICAL,false)
        rvWhoSawMe.setOnLoadMoreListener(this)
        rvWhoSawMe.adapter = adapter
        rvWhoSawMe.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page ahead of time when the list nears its end
                val isLastVisiable = recyclerView.isLastVisiable(5)
                // Prefetch fires only while the adapter reports more pages, and uses the same
                // cursor call as onLoadMore.
                if (isLastVisiable && adapter.hasMore()) {
                    onLoadMore();

                }
            }

        })

    }

    override fun onLoadMore() {
        mineVM.whoSawMe(mPrev,false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {

        super.onRefresh(refreshLayout)
        // Only the list restarts from cursor 0 here; visitorsToday is not requested again on
        // refresh.
        mineVM.whoSawMe(0L,true)
    }

}
