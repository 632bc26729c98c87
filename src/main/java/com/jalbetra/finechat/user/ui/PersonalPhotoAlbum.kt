/*
 * Shows a user's album of blog posts in a vertical TitanRecyclerView. The list is first seeded
 * from blogs passed in the fragment arguments, then paged from FriendListVM. onCreate starts a
 * BlogVM shop recommendation fetch when a blog id is given and observes both LiveData streams.
 * onViewCreated attaches the adapter, layout manager and scroll listener, and the scroll listener
 * drives load-more. Refresh and load-more both call getUserAlbumList for the passed account's uid,
 * or the logged-in uid when none is passed, using mPrev as the paging cursor taken from each album
 * response.
 */
package com.jalbetra.finechat.user.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.extraDelegate
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.TitanRecyclerView
import com.zchu.rxcache.stategy.CacheStrategy

/**
 * The title bar is hidden, and the fragment supplies its own title text and back button from the
 * inflated layout.
 */
class PersonalPhotoAlbum : BaseFragment(), TitanRecyclerView.OnLoadMoreListener, ITitleBar {
    private val friendListVM by lazy {
        ViewModelProviders.of(this).get(FriendListVM::class.java)
    }
    private val blogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }
    private val mRecommendManager by lazy { LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false) }
    private val mTitle: String? by extraDelegate("EXTRA_TITLE")
    private val account: User? by extraDelegate("EXTRA_ACCOUNT")
    private val bid: Long? by extraDelegate("EXTRA_BLOG_ID")
    private val mIndex: Int? by extraDelegate("EXTRA_BLOG_INDEX")
    private val blogs: ArrayList<Blog>? by extraDelegate("EXTRAS_BLOG_DATAS")

    /**
     * Paging cursor sent with load-more; it starts at 0 and is replaced by the prev value of every
     * successful album response.
     */
    private var mPrev: Int? = 0
    /**
     * Vertical delta from the most recent onScrolled call, read by onScrollStateChanged to decide
     * whether Glide loads run.
     */
    private var recyclerDy: Int = 0
    /**
     * Lazy because createAdapter calls requireView(), so the first access must come after the view
     * exists; onViewCreated is that first access when blogs were passed.
     */
    private val blogAdapter: GroupAdapter by lazy {
        createAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The recommendation fetch runs only when a blog id was passed, and it requires a
        // logged-in uid.
        if (bid != null) {
            blogVM.shopRecommend(bid!!, FCAccount.mInstance.uid!!, null, false)
        }

        // Goods are appended to shopData and never cleared here, so each emission with goods adds
        // to the existing list. The error toast shows only when data is null.
        blogVM.shopFind.observe(this, Observer {
            if (it != null) {
                it.data?.let { resp ->
                    if (resp.goods.isNotNullAndEmpty()) {
                        blogAdapter.shopData.addAll(resp.goods!!)
                        blogAdapter.notifyDataSetChanged()
                    }
                } ?: it.error?.let { throwable ->
                    createToast(throwable.message)
                }
            }
        })

        friendListVM.albumList.observe(this, Observer {
            // Refresh and progress indicators stop on every emission, including null or failed
            // ones, before the result is checked.
            cancelRefresh()
            hideProgressBar()
            if (it != null) {
                if (it.error == null) {
                    mPrev = it.data.prev
                    requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)?.setHasMore(it.data.more)
                    if (it.data.blogs.isNotNullAndEmpty()) {
                        // The isRefresh flag is passed through so removeDuplicate can treat a
                        // refresh differently from an appended page.
                        blogAdapter.removeDuplicate(it.data.blogs!!, friendListVM.isRefresh())
                    } else {
                        // The empty tip appears only when the page had no blogs and the adapter
                        // holds none; otherwise it is hidden.
                        if (blogAdapter.data.isEmpty()) {
                            requireView().findViewById<LinearLayout>(R.id.llUserAlbumTips)?.visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvUserTips)?.text =
                                "TA还没有发布内容"
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.llUserAlbumTips)?.visibility =
                                View.GONE
                        }
                    }
                    // After a refresh the list jumps back to the first item.
                    if (friendListVM.isRefresh()) {
                        /*must scroll to top*/
                        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)
                            ?.scrollToPosition(0)
                    }
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.activity_dynamic_list, true, false, container)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before the view exists, so only the activity's content view is adjusted
        // here.
        fullScreenWithTextNavigationTrans()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /*Set Blog Detail Data*/
        if (blogs != null) {
            // Blogs handed over by the caller are shown immediately, before any network page
            // arrives.
            blogAdapter.removeDuplicate(blogs!!, true)
        }
        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)
            .layoutManager = mRecommendManager
        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)
            ?.setOnLoadMoreListener(this)
        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)?.setAdapter(blogAdapter)
        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (!AppUtils.isDestroy(activity)) {
                        // Glide requests resume when the list is idle, when the last dy was 0 to
                        // 100 inclusive, or when the view reports dragging; the next branch also
                        // resumes on settling. For example, settling with dy 250 resumes through
                        // the second branch.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE || recyclerDy in (0..100) || recyclerView.scrollState == -1 || recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            GlideApp.with(context!!).resumeRequests()
                        } else if (newState == RecyclerView.SCROLL_STATE_SETTLING || recyclerDy in (0..100) || recyclerView.scrollState == -1 || recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            GlideApp.with(context!!).resumeRequests()
                        } else {
                            GlideApp.with(context!!).pauseRequests()
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    recyclerDy = dy
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    /* last visible item is fully shown */
                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.findLastCompletelyVisibleItemPosition()) {
                        onLoadMore()
                    }
                }
            })
        // Index 0 is already at the top, so only positive indexes scroll. getRealGroupItemPosition
        // maps the blog index to an adapter position, and a negative result means there is nothing
        // to scroll to.
        if (mIndex != null && mIndex!! > 0) {
            val positionStart = blogAdapter.getRealGroupItemPosition(mIndex!!)
            if (positionStart >= 0) {
                mRecommendManager.scrollToPositionWithOffset(positionStart, 0)
            }
        }
        // The title comes from EXTRA_TITLE and may be null.
        requireView().findViewById<TextView>(R.id.tv_title_content).text = mTitle
        requireView().findViewById<ImageButton>(R.id.img_logo).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.visibility = View.GONE
    }

    /**
     * Pull-to-refresh reloads the first page.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        onRefreshData()
    }

    override fun onLoadMore() {
        onLoadMoreData()
    }

    /**
     * A refresh always restarts from prev 0 with firstRemoteSync, so an earlier cursor is ignored.
     */
    fun onRefreshData() {
        if (account != null) {
            friendListVM.getUserAlbumList(
                uid = account!!.uid!!,
                prev = 0,
                isRefresh = true,
                strategy = CacheStrategy.firstRemoteSync()
            )
        } else {
            friendListVM.getUserAlbumList(
                uid = FCAccount.mInstance.uid!!,
                prev = 0,
                isRefresh = true,
                strategy = CacheStrategy.firstRemoteSync()
            )
        }
    }

    /**
     * Continues from the cursor saved by the last album response, with firstRemote.
     */
    fun onLoadMoreData() {
        if (account != null) {
            friendListVM.getUserAlbumList(
                uid = account!!.uid!!,
                prev = mPrev,
                isRefresh = false,
                strategy = CacheStrategy.firstRemote()
            )
        } else {
            friendListVM.getUserAlbumList(
                uid = FCAccount.mInstance.uid!!,
                prev = mPrev,
                isRefresh = false,
                strategy = CacheStrategy.firstRemote()
            )
        }
    }

    private fun createAdapter(): GroupAdapter {
        val builder = GroupAdapter.Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVM)
            .setTitanRecyclerView(requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list))
            .setBigImageBlogId(bid)
            .setMainChannel(false)
            .setFollow(true)
            .setIsSelf(true)
            .setPersonalPage(true)
        // Checks that the index is within blogs before reading it; for example, with 3 blogs,
        // index 2 is read and index 3 is skipped.
        if (blogs != null && mIndex != null && mIndex!! >= 0 && mIndex!! < blogs!!.size) {
            val blog = blogs?.get(mIndex!!)
            var video = blog?.video
            if (video != null) {
                // Auto-play is set only when the opened blog has a video.
                builder.setAutoPlayVideoBid(blog!!.id)
            }
        }
        return builder.builder()
    }

    /**
     * 沉浸式的状态栏
     */
    private fun fullScreenWithTextNavigationTrans() {
        // Makes the status bar transparent, paints the content's parent white, then pushes the
        // content down by the status bar height so it is not drawn beneath it.
        BarUtils.transparentStatusBar(activity!!)
        val contentView = activity!!.findViewById<View>(android.R.id.content)
        val viewGroup = contentView.parent as ViewGroup
        viewGroup.setBackgroundColor(getColor(R.color.white))
        BarUtils.addMarginTopEqualStatusBarHeight(contentView)
    }
}
