/*
 * Shows one user's blog posts as a paged list on a profile page, or the logged-in user's posts
 * when no account argument is given. Requests go through FriendListVM.detailHomeBlogList. Every
 * page, whether from a refresh or a load-more, comes back through the single allBLogList observer,
 * which fills a GroupAdapter and updates the empty-state tips. Refreshes come from
 * pull-to-refresh, event-bus messages, stick results and updateUser. Load-more comes from the
 * list's listener and from scrolling near the end, using the mPrev cursor. Observers are
 * registered in onCreate, but the adapter and list only exist after onViewCreated.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.extension.isLastVisiable
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy
import com.zchu.rxcache.stategy.IObservableStrategy
import com.zchu.rxcache.stategy.IStrategy

/**
 * 个人主页 - FC动态
 */
class UserCenterBlogFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {
    /**
     * The last vertical delta seen in onScrolled, read by onScrollStateChanged to choose between
     * pausing and resuming Glide.
     */
    private var recyclerDy = 0
    private var blogAdapter: GroupAdapter? = null
    private val blogVM: BlogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    /**
     * Sent unchanged with every list request, both refresh and load-more.
     */
    private val mediaType = "0"
    /**
     * The profile being shown. When null, the logged-in uid is used as both the target and the
     * viewer in requests.
     */
    private var account: User? = null
    /**
     * Paging cursor copied from each response's prev and passed by load-more. Refresh requests
     * send null instead.
     */
    private var mPrev: Int? = 0

    private val friendListVM: FriendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = arguments?.getParcelable("account")
        // Receives both first pages and later pages. friendListVM.isRefresh() tells the adapter
        // which kind has arrived.
        friendListVM.allBLogList.observe(this, Observer {
            cancelRefresh()
            hideProgressBar()
            if (it != null && it.data != null) {
                // The cursor is stored before rendering, so the next load-more continues from this
                // page.
                mPrev = it.data.prev
                requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog)?.setHasMore(it.data.more)

                requireView().findViewById<LinearLayout>(R.id.llDefaultTips)?.visibility = View.GONE
                blogAdapter?.removeDuplicate(it.data.blogs!!, friendListVM.isRefresh())

                // After a refresh the list jumps back to the top, so the new first page is in
                // view.
                if (friendListVM.isRefresh()) {
                    requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog)!!.scrollToPosition(0)
                }
            }
            // Also runs when the response or its data is null, so the tips always match what the
            // adapter currently holds.
            setTipsDisplay()
        })

        // On a successful stick result the whole list is reloaded without cache. On an error a
        // toast is shown and the list is left as it is.
        blogVM.stick.observe(this, Observer {
            it?.let {
                if (it.data != null) {
                    onRefreshData()
                } else if (it.error != null) {
                    createToast(it.error.message)
                }
            }
        })

        LiveEventBus.get<Any>("EVENT_ME_REFRESH").observe(this, Observer {
            it?.let {
                // Only a payload equal to 0 reacts. Any other value is ignored.
                if (it == 0) {
                    onRefresh()
                }
            }
        })

        // After a profile edit the list is reloaded, bypassing the cache.
        LiveEventBus.get<Any>("EVENT_CHANGE_USER_INFO")
                .observe(
                        this@UserCenterBlogFragment,
                        Observer<Any> {
                            onRefreshData(false)
                        },
                )

        LiveEventBus.get<Any>("EVENT_DELETE_BLOG_REFRESH")
                .observe(
                        this@UserCenterBlogFragment,
                        Observer<Any> {
                            it?.let {
                                if (it is Blog) {
                                    // A post deleted elsewhere is removed only if the adapter
                                    // holds an equal Blog. The whole list is then rebound and the
                                    // tips are rechecked.
                                    if (blogAdapter != null && blogAdapter!!.data.contains(it)) {
                                        blogAdapter!!.data.remove(it)
                                        blogAdapter!!.notifyDataSetChanged()
                                        setTipsDisplay()
                                    }
                                }
                            }
                        },
                )

        LiveEventBus.get<Any>("EVENT_PUBLISH_SUCCESS")
            .observe(
                this@UserCenterBlogFragment,
                Observer<Any> {
                    // A newly published Blog is put at the top locally, without any request.
                    // Payloads that are not a Blog are ignored.
                    if (it is Blog) blogAdapter?.addDataTop(it)
                },
            )

        LiveEventBus.get<Any>("EVENT_ME_REFRESH_BLOG")
            .observe(
                this@UserCenterBlogFragment,
                Observer<Any>{
                    onRefreshData(false)
                },
            )
    }

    /**
     * Does nothing when the fragment is not attached, or when the uid is unchanged. For example,
     * calling it twice with uid "a" reloads only once.
     */
    fun updateUser(user:User, useCache: Boolean = true){
        if (!this.isAdded){
            return
        }
        if (account?.uid == user.uid){
            return
        }
        account = user

        onRefreshData(useCache)

        // The list is emptied right after the request is sent; the new user's blogs arrive later
        // through the allBLogList observer.
        blogAdapter?.clearData()
    }

    private fun setTipsDisplay() {
        // The tips are shown when the adapter has not been built yet or is empty.
        if (blogAdapter?.data == null || blogAdapter!!.data.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llDefaultTips)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvBlogTipsContent)?.let {
                // A missing or empty uid counts as the user's own page. Only a uid that differs
                // from the logged-in uid gets the "TA还没有发布内容" text.
                val text = if (account?.uid.isNullOrEmpty()) {
                    "发布第一条帖子，开始记录我的生活。"
                } else {
                    if (account?.uid != FCAccount.instance.uid) {
                        "TA还没有发布内容"
                    } else {
                        "发布第一条帖子，开始记录我的生活。"
                    }
                }
                it.text = text
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llDefaultTips)?.visibility = View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_user_center_blog, true, false, parent = container,)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is built here rather than in onCreate, because its builder looks up
        // trvUserBlog through requireView.
        blogAdapter = createBlogAdapter()
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog)?.layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog)?.setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog)?.adapter = blogAdapter
        requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (!AppUtils.isDestroy(activity)) {
                    // Resumes loading when the list is idle, when the last dy was 0..100, or when
                    // scrollState is -1 or 1. For example, dy 40 resumes even while dragging.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                        || recyclerDy in 0..100 || recyclerView.scrollState == -1 || recyclerView.scrollState == 1
                    ) {
                        GlideApp.with(context!!).resumeRequests()
                    } else if (newState == RecyclerView.SCROLL_STATE_SETTLING
                        || recyclerDy in 0..100 || recyclerView.scrollState == -1 || recyclerView.scrollState == 1
                    ) {
                        GlideApp.with(context!!).resumeRequests()
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING || recyclerDy > 100) {
                        GlideApp.with(context!!).pauseRequests()
                    } else {
                        GlideApp.with(context!!).pauseRequests()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerDy = dy
                // When one of the last 3 items is visible and the adapter reports more, another
                // page is requested. This runs in addition to the TitanRecyclerView load-more
                // listener.
                if (recyclerView.isLastVisiable(3)) {
                    if (blogAdapter != null && blogAdapter!!.hasMore()) {
                        onLoadMore()
                    }
                }
            }
        })

        // The first load allows the cache. cacheAndRemote can deliver a cached page and then the
        // remote one, and both pass through the allBLogList observer.
        onRefreshData(true)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // Pull-to-refresh always skips the cache.
        onRefreshData(false)
    }

    override fun onLoadMore() {
        onLoadMoreData()
    }

    /**
     * The target uid is the account's uid, or the logged-in uid when account is null. The viewer
     * is always the logged-in uid. Requests send a null cursor and true, whereas load-more sends
     * mPrev and false.
     */
    fun onRefreshData(useCache: Boolean = false) {
        val strategy: IStrategy = if (useCache) {
            CacheStrategy.cacheAndRemote();
        } else{
            CacheStrategy.none()
        }
        if (account != null) {
            friendListVM.detailHomeBlogList(
                account!!.uid!!,
                FCAccount.mInstance.uid!!,
                null,
                mediaType,
                true,
                strategy as IObservableStrategy,
            )
        } else {
            friendListVM.detailHomeBlogList(
                FCAccount.mInstance.uid!!,
                FCAccount.mInstance.uid!!,
                null,
                mediaType,
                true,
                strategy as IObservableStrategy,
            )
        }
    }

    /**
     * Load-more never uses the cache and continues from the last stored mPrev.
     */
    fun onLoadMoreData() {
        if (account != null) {
            friendListVM.detailHomeBlogList(account!!.uid!!, FCAccount.mInstance.uid!!, mPrev, mediaType, false, CacheStrategy.none())
        } else {
            friendListVM.detailHomeBlogList(FCAccount.mInstance.uid!!, FCAccount.mInstance.uid!!, mPrev, mediaType, false, CacheStrategy.none())
        }
    }

    /**********************************************************************************************************************************************************************************
     * BlogAdapter
     */

    private fun createBlogAdapter(): GroupAdapter = GroupAdapter.Builder()
        .setContext(mActivity)
        .setLifecycleOwner(this)
        .setModeVM(blogVM)
        .setTitanRecyclerView(requireView().findViewById<TitanRecyclerView>(R.id.trvUserBlog))
        .setPersonalPage(true)
        .setSpokes(true)
        .setMainChannel(false)
        .setFollow(false)
        .setIsStick(true)
        .setIsSelf(true)
        .builder()

    interface OnStickListener {
        fun onRefresh(isRefresh: Boolean)
    }

    companion object {
        /**
         * The extras become the fragment's arguments. onCreate reads the shown user from their
         * "account" key.
         */
        fun getInstance(extras: Bundle?): UserCenterBlogFragment {
            val fragment = UserCenterBlogFragment()
            fragment.arguments = extras
            return fragment
        }
    }

    /**
     * Only the list is emptied. account and mPrev are kept, so a later updateUser with the same
     * uid returns early without reloading.
     */
    fun clearUser() {
        blogAdapter?.clearData()
    }
}
