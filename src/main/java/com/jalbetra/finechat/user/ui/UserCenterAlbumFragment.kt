/*
 * Shows one user's album posts in a three-column grid, fetching pages through FriendListVM with a
 * cursor. onCreate reads the target user from the arguments, requests the first page and
 * subscribes to bus events that reload the list or remove a post. The albumList observer stores
 * the next cursor, updates the has-more flag, hands the posts to the adapter and toggles an
 * empty-state tip. onViewCreated sets up the grid and a scroll listener that pauses or resumes
 * image loading and requests more pages near the end. The fields below carry paging and layout
 * state between these paths.
 */
package com.jalbetra.finechat.user.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.doOnLayout
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.UserAlbumAdapter
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy

import kotlin.math.ceil

/**
 * 相册列表Fragment
 */
class UserCenterAlbumFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    private val friendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }

    private val adapter: UserAlbumAdapter by lazy {
        UserAlbumAdapter()
    }

    /**
     * Paging cursor taken from each response's prev and passed to onLoadMoreData; it starts at 0,
     * the same offset a refresh uses.
     */
    private var mPrev: Int? = 0
    /**
     * User whose album is shown; when null, requests fall back to the logged-in account's uid.
     */
    private var account: User? = null
    /**
     * Item and row counts from the previous loadMoreIfAllVisiable layout pass, compared against
     * the new counts to decide whether to load more.
     */
    private var preItemCount: Int = 0
    private var preSpanRowCount: Int = 0
    /**
     * Last vertical delta from onScrolled, read by onScrollStateChanged to decide whether to pause
     * images.
     */
    private var recyclerDy: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        account = arguments?.getParcelable("account")
        // The first load uses the cache-and-remote strategy, so cached posts can appear before the
        // network reply.
        onRefreshData(true)
        // 接收刷新事件
        LiveEventBus.get<Any>("EVENT_ME_REFRESH").observe(this, Observer {
            // Only the payload 1 triggers a refresh; any other value is ignored.
            when (it) {
                1 -> {
                    onRefresh()
                }
            }
        })
        // 接收用户信息更新
        LiveEventBus.get<Any>("EVENT_CHANGE_USER_INFO").observe(this, Observer {
            onRefreshData()
        })
        // 发布成功后刷新
        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS").observe(this, Observer {
            onRefreshData()
        })
        // 删除博客后刷新
        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH").observe(this, Observer {
            // A deleted post is removed from the adapter locally, with no new request; payloads
            // that are not a Blog are ignored.
            if (it != null && it is Blog) {
                adapter.remove(it)
            }
        })
        // 刷新博文列表
        LiveEventBus.get<Any>("EVENT_ME_REFRESH_BLOG").observe(this, Observer {
            onRefreshData()
        })
        // 相册列表数据返回
        friendListVM.albumList.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()

            it?.apply {
                if (it.data != null) {
                    it.data!!.apply {
                        // The cursor is kept so the next load-more continues after this page.
                        this@UserCenterAlbumFragment.mPrev = this.prev
                        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.setHasMore(this.more)
                        // The view model's isRefresh flag goes to the adapter with the page; blogs
                        // must be non-null here or the !! throws.
                        adapter.removeRepeatList(this.blogs!!, friendListVM.isRefresh)
                    }
                }
                // After a refresh, checks whether the new rows fill the screen and jumps back to
                // the top.
                if (friendListVM.isRefresh) {
                    loadMoreIfAllVisiable()
                    requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.scrollToPosition(0)
                }
            }

            // The empty-state check also runs when the response itself is null.
            if (adapter.data.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.llUserAlbumTips)?.visibility = View.VISIBLE
                // A non-empty uid that differs from the logged-in uid gets the other-user message;
                // a missing uid or the user's own uid gets the prompt to publish a first post.
                requireView().findViewById<TextView>(R.id.tvUserTips)?.text =
                        if (!account?.uid.isNullOrEmpty() && (account?.uid ?: "") != FCAccount.instance.uid) {
                            "TA还没有发布内容"
                        } else {
                            "发布第一条帖子，开始记录我的生活。"
                        }
            } else {
                requireView().findViewById<LinearLayout>(R.id.llUserAlbumTips)?.visibility = View.GONE
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_user_album, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 网格布局
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.layoutManager = GridLayoutManager(mActivity, 3)
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.setOnLoadMoreListener(this)
        // The argument 3 is the spacing in pixels, separate from the three grid columns.
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.addItemDecoration(SpacesItemDecoration(3))
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.adapter = adapter

        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Returns early so Glide is not called on a destroyed activity.
                if (AppUtils.isDestroy(activity)) {
                    return
                }

                // Idle and settling resume image requests; any other state goes on to the distance
                // check below.
                when (newState) {
                    // 停止滑动
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        GlideApp.with(context!!).resumeRequests()
                        return
                    }
                    // 惯性滑动中
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        GlideApp.with(context!!).resumeRequests()
                        return
                    }
                }

                // 滑动距离较小时继续加载图片
                if (recyclerDy in 0..100 ||
                    recyclerView.scrollState == -1 ||
                    recyclerView.scrollState == 1) {
                    GlideApp.with(context!!).resumeRequests()
                    return
                }

                GlideApp.with(context!!).pauseRequests()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                // 判断是否滑动到最后一行
                if (recyclerView.isLastVisiable(3)
                    && adapter.hasMore()
                ) {
                    // Runs on every scroll callback while the last row is visible and the adapter
                    // reports more pages.
                    onLoadMore()
                }
            }
        })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh reloads without the cache.
        onRefreshData()
    }

    override fun onLoadMore() {
        onLoadMoreData()
    }

    /**
     * 条目未撑满屏幕时，自动触发加载更多
     */
    private fun loadMoreIfAllVisiable() {
        // Runs after the next layout, so the visible positions reflect the data just added.
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)!!.doOnLayout {
            if (!adapter.hasMore()) {
                return@doOnLayout true
            }
            var layoutManager = requireView().findViewById<TitanRecyclerView>(R.id.trvUserAlbum)!!.layoutManager as GridLayoutManager
            val lastVisiblePos: Int = layoutManager.findLastCompletelyVisibleItemPosition()
            val firstVisiblePos: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
            val itemCount: Int = layoutManager.getItemCount()
            // Rows are rounded up, for example 7 items in 3 spans gives ceil(2.33) = 3 rows.
            val spanRowCount = ceil(itemCount.toDouble() / layoutManager.spanCount).toInt()
            // 判断可见条目是否无法撑满一屏
            if (preItemCount != itemCount && itemCount != 0 && firstVisiblePos == 0 && lastVisiblePos != RecyclerView.NO_POSITION && lastVisiblePos == itemCount - 1) {
                // Every item from 0 to the last is fully visible, so the grid does not fill the
                // screen.
                onLoadMore()
                //判断是否能完全显示(是否滑到底部)
            } else if (preItemCount != itemCount && preSpanRowCount == spanRowCount) { //判断是否可以加载数据
                // The count changed but the row count did not, for example 7 to 8 items, both 3
                // rows.
                onLoadMore() //加载数据
            } else if (layoutManager.findLastVisibleItemPosition() == itemCount - 1) {
                // The last item is at least partly on screen.
                onLoadMore() //加载数据
            }
            // Saved so the next layout pass can tell whether anything changed.
            preItemCount = itemCount
            preSpanRowCount = spanRowCount
            true
        }

    }

    /**
     * Ignored while detached or when the uid matches the current account; otherwise switches user
     * and reloads using the cache.
     */
    fun updateUser(user: User) {
        // 未添加到Activity时不处理
        if (!isAdded) {
            return
        }

        // 如果账号不一样则进行刷新操作
        if (account?.uid == user.uid) {
            return
        }

        account = user
        onRefreshData(true)
    }

    /**
     * 刷新，从第一页开始
     */
    fun onRefreshData(useCache: Boolean = false) {
        // useCache picks cache-then-remote; otherwise the cache is skipped.
        val strategy = if (useCache) {
            CacheStrategy.cacheAndRemote()
        } else {
            CacheStrategy.none()
        }
        if (account != null) {
            // A refresh always starts at offset 0 with the refresh flag set; a null uid throws on
            // !!.
            friendListVM.getUserAlbumListResp(account!!.uid!!, 0, true, strategy)
        } else {
            friendListVM.getUserAlbumListResp(FCAccount.mInstance.uid!!, 0, true, strategy)
        }
    }

    /**
     * 加载更多
     */
    fun onLoadMoreData() {
        if (account != null) {
            // Continues from the stored mPrev cursor with the refresh flag off and no cache.
            friendListVM.getUserAlbumList(account!!.uid!!, mPrev, false, CacheStrategy.none())
        } else {
            friendListVM.getUserAlbumList(FCAccount.mInstance.uid!!, mPrev, false, CacheStrategy.none())
        }
    }

    // 清空相册列表
    fun clearUser() {
        // Only the adapter is emptied; account and mPrev keep their values.
        adapter.clearData()
    }

    /**
     * 网格条目间距，每行第一列不留左边距
     */
    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = space
            outRect.bottom = space

            // Items in the first column get no left offset, for example position 3 gets left 0 and
            // position 4 gets left 3; every item gets bottom spacing.
            if (parent.getChildLayoutPosition(view) % 3 == 0) outRect.left = 0
        }
    }

    companion object {

        const val EXTRAS_BLOG_DATAS = "EXTRAS_BLOG_DATAS"

        /**
         * The extras become the arguments, and onCreate reads the "account" Parcelable from them.
         */
        fun getInstance(extras: Bundle?): UserCenterAlbumFragment {
            val fragment = UserCenterAlbumFragment()
            fragment.arguments = extras
            return fragment
        }

    }
}
