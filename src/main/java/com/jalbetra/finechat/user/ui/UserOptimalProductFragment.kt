/*
 * Shows a two-column grid of one user's goods, loaded page by page through FriendListVM.
 * onRefreshData asks for the first page for the argument user, or for the logged-in account when
 * there is none; onLoadMoreData asks for the next page using the saved cursor mPrev. Pages arrive
 * on the userShopping observer, which stores the cursor and the has-more flag, merges the goods
 * through removeRepeatList and shows an empty-state hint. Event-bus messages trigger refreshes or
 * remove a deleted blog's goods. Near-end scrolling and loadMoreIfAllVisiable request further
 * pages.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.doOnLayout
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.blog.adapter.GoodsGridAdapter
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.model.User
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy

import kotlinx.android.synthetic.main.fragment_user_optimal_blog.*

import java.util.ArrayList
import java.util.HashSet

class UserOptimalProductFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {
    private var account: User? = null

    /**
     * Item count seen at the previous loadMoreIfAllVisiable layout pass, compared to tell whether
     * a page actually added items.
     */
    private var preItemCount = 0
    /**
     * Grid row count seen at that same previous pass.
     */
    private var preSpanRowCount = 0
    private val blogVM: BlogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }
    private val friendListVM: FriendListVM by lazy { ViewModelProviders.of(this).get(FriendListVM::class.java) }

    /**
     * Paging cursor taken from the last response's prev; load-more requests send it, refreshes
     * send null instead.
     */
    private var mPrev: Long? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null account here makes both request methods fall back to the logged-in account's uid.
        account = arguments?.getParcelable("account") as User?

        onRefreshData()

        friendListVM.userShopping.observe(this, Observer { event ->
            cancelRefresh()
            hideProgressBar()
            if (event != null) {
                event.data?.apply {
                    // The response's more flag decides whether the scroll listener may request the
                    // next page.
                    trvOptimal?.setHasMore(more)
                    mPrev = prev

                    // The view model's isRefresh decides whether this page replaces the grid or is
                    // appended to it.
                    removeRepeatList(goods, friendListVM.isRefresh)
                    if (friendListVM.isRefresh) {
                        trvOptimal?.scrollToPosition(0)
                    }
                    // A short page may not fill the screen, so scrolling alone would never request
                    // the next page.
                    if (more) {
                        loadMoreIfAllVisiable()
                    }
                }

                if (wishListAdapter.data.isNullOrEmpty()) {
                    llOptimalTips?.visibility = View.VISIBLE
                    tvOptimalContent?.apply {
                        // The own-profile text is used when no uid was given or the uid matches
                        // the logged-in account.
                        text = if (account?.uid.isNullOrEmpty() || account?.uid == FCAccount.instance.uid) {
                            "每个普通的个体，都能为自己喜欢的品牌代言。"
                        } else {
                            "TA还没有代言"
                        }
                    }
                } else {
                    llOptimalTips?.visibility = View.GONE
                }
            }
        })

        LiveEventBus.get<Any>("EVENT_ME_REFRESH").observe(this, Observer {
            if (it == 2) {
                onRefresh()
                // The 500 ms delay gives the refreshed data time to arrive and lay out before
                // jumping to the top.
                trvOptimal.postDelayed({
                    trvOptimal?.scrollToPosition(0)
                },500)
            }
        })

        LiveEventBus.get<Any>("EVENT_CHANGE_USER_INFO").observe(this, Observer {
            cancelRefresh()

            onRefreshData()
        })

        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS").observe(this, Observer {
            onRefreshData()
        })

        LiveEventBus.get<Any>("EVENT_ME_REFRESH_BLOG").observe(this, Observer {
            onRefreshData()
        })

        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, Observer {
            onRefreshData()
        })

        // Both this observer and the one above receive this key, so a deleted Blog is removed
        // locally and a refresh is requested as well.
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, Observer {
            when (it) {
                is Blog -> {
                    if (wishListAdapter.data.contains(it.goods)) {
                        wishListAdapter.remove(it.goods)
                    }

                    if (wishListAdapter.data?.isEmpty()!!) {
                        llUserAlbumTips?.visibility = View.VISIBLE
                        tvUserTips?.text = getString(R.string.mine_nocontent_tips)
                    } else {
                        llUserAlbumTips?.visibility = View.GONE
                    }
                }
            }
        })


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_user_optimal_blog, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trvOptimal?.layoutManager = GridLayoutManager(mActivity, 2)
        trvOptimal?.adapter = wishListAdapter
        trvOptimal?.setOnLoadMoreListener(this)
        trvOptimal.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The next page is requested only when isLastVisiable(3) holds and the adapter
                // still reports more data.
                if (recyclerView.isLastVisiable(3)) {
                    if (wishListAdapter.hasMore()) {
                        onLoadMore()
                    }
                }
            }
        })
    }

    /**
     * Created lazily on first access, which needs the fragment attached to an activity and
     * trvOptimal inflated.
     */
    private val wishListAdapter: QuickAdapter<Goods> by lazy { GoodsGridAdapter(blogVM, activity!!, trvOptimal, showCollect = true) }

    override fun onLoadMore() {
        onLoadMoreData()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        onRefreshData()
    }

    fun onLoadMoreData() {
        if (account != null) {
            // CacheStrategy.none() fetches each following page remotely only.
            friendListVM.requestUserShopping(account?.uid!!, mPrev, false, CacheStrategy.none())
        } else {
            friendListVM.requestUserShopping(FCAccount.mInstance.uid!!, mPrev, false, CacheStrategy.none())
        }
    }

    fun onRefreshData() {
        if (account != null) {
            // A refresh sends a null cursor and may show cached data before the remote result.
            friendListVM.requestUserShoppingResp(account?.uid!!, null, true, CacheStrategy.cacheAndRemote())
        } else {
            friendListVM.requestUserShoppingResp(FCAccount.mInstance.uid!!, null, true, CacheStrategy.cacheAndRemote())
        }
    }

    /**
     * Every goods item accepted since the last refresh; duplicate detection depends on Goods
     * equality and hashing.
     */
    private val blogHashset = HashSet<Goods>()

    /**
     * On refresh both the set and the adapter are emptied first. A goods item is kept only if it
     * is new to the set and not already in the adapter. For example, with the set holding {A} and
     * a page of [A, B, B], the result is [B].
     */
    fun removeRepeatList(list: List<Goods>?, isRefresh: Boolean) {
        val result = ArrayList<Goods>()
        if (isRefresh) {
            blogHashset.clear()
            wishListAdapter.clearData()
        }
        list?.apply {
            for (goods in this) {
                if (blogHashset.add(goods)) {
                    if (!wishListAdapter.data.contains(goods)) {
                        result.add(goods)
                    }
                }
            }
        }
        if (isRefresh) {
            wishListAdapter.data = (result)
        } else {
            wishListAdapter.addDataEnd(result)
        }
    }

    // Keeps loading pages after layout while the loaded items do not fill the list
    private fun loadMoreIfAllVisiable() {
        trvOptimal.doOnLayout {
            if (!wishListAdapter.hasMore()) {
                return@doOnLayout true
            }
            val layoutManager = trvOptimal.layoutManager as GridLayoutManager
            val lastComplete = layoutManager.findLastCompletelyVisibleItemPosition()
            val firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition()
            val itemCount = layoutManager.itemCount
            val spanItemCount = layoutManager.spanCount
            val spanRowCount = Math.ceil(itemCount.toDouble() / spanItemCount).toInt()
            // First case: the count changed and every item, from 0 to the last, is completely
            // visible, so the screen is not yet full.
            if (preItemCount != itemCount && itemCount != 0 &&
                    firstComplete == 0 && lastComplete != RecyclerView.NO_POSITION &&
                    lastComplete == itemCount - 1) {
                onLoadMore()
            } else if (preItemCount != itemCount && preSpanRowCount == spanRowCount) {
                onLoadMore()
            } else if (layoutManager.findLastVisibleItemPosition() == itemCount - 1) {
                onLoadMore()
            }
            // Saved so the next layout pass can compare against this one.
            preItemCount = itemCount
            preSpanRowCount = spanRowCount
            return@doOnLayout true
        }
    }

    companion object {
        /**
         * The extras become the arguments, and onCreate reads the "account" key from them.
         */
        fun getInstance(extras: Bundle?): UserOptimalProductFragment {
            val fragment = UserOptimalProductFragment()
            fragment.arguments = extras
            return fragment
        }
    }

    /**
     * Only the adapter is emptied; blogHashset and mPrev keep their values until the next refresh.
     */
    fun clearUser() {
        wishListAdapter.clearData()
    }

    /**
     * Ignored before the fragment is attached and when the uid has not changed; otherwise it
     * switches user and reloads from the first page.
     */
    fun updateUser(user: User) {
        if (!isAdded) return
        if (account?.uid == user.uid) return
        account = user
        onRefreshData()
    }

}
