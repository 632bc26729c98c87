/*
 * Shows a vertical, pageable list of blogs that starts from a blog handed in through the
 * fragment's extras, with products and feed ads mixed in. onActivityCreated seeds the shared
 * blogListData set from that entity, pushes it to the adapter, starts ad loading and, off personal
 * pages, fetches the first products and blogs. Each later page comes back through the
 * recommendList observer, which updates the paging cursor mPrev, appends to the set and re-sends
 * the whole set to the adapter. More pages are requested by the TitanRecyclerView load-more
 * callback, by scrolling to a fully visible last row, or by an event-bus message. The scroll
 * listener also pauses or resumes Glide and swaps the header for the plain title.
 */
package com.jalbetra.finechat.home.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.setPaddingBottom
import com.dorritra.framework.extension.setPaddingLeft
import com.dorritra.framework.extension.setPaddingTop
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.AppUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.extraDelegate
import com.jalbetra.finechat.R
import com.jalbetra.finechat.ad.ADConfigManager
import com.jalbetra.finechat.ad.FeedAdHelper
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.AllVH
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.TitanRecyclerView

class DynamicListFragment : BaseFragment(),
    TitanRecyclerView.OnLoadMoreListener,
    FeedAdHelper.FeedAdCallback, ITitleBar {
    /**
     * Last dy seen in onScrolled; the scroll-state callback reads it to decide whether image
     * requests pause.
     */
    var recyclerDy: Int = 0
    /**
     * Paging cursor: the first fetch sends null, and each blog response replaces it with
     * data.prev. A load-more before any response sends the initial 0.
     */
    private var mPrev: Long? = 0

    private var feedAdHelper: FeedAdHelper? = null
    /**
     * Accumulates every blog received. mutableSetOf keeps insertion order and drops blogs equal to
     * one already held, so each response hands the adapter the full list so far.
     */
    private val blogListData: MutableSet<Blog> by lazy { mutableSetOf() }
    private val blogVM: BlogVM by lazy { ViewModelProviders.of(this).get(BlogVM::class.java) }
    private val mBlogEntity: BlogEntity? by extraDelegate("PERSION_BLOG_ENTITY")
    private val mPreImage: ArrayList<String>? by extraDelegate("EXTRA_PRE_LOAD_IMAGE")
    private val mTitle: String? by extraDelegate("EXTRA_TITLE")

    /**
     * Lazy because createDynamicAdapter calls requireView(); it must first be touched once the
     * view exists, which onViewCreated does.
     */
    private val dynamicAdapter: GroupAdapter by lazy {
        createDynamicAdapter()
    }

    private val mRecommendManager: LinearLayoutManager by lazy {
        LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to this fragment's lifecycle; requests the next page with the current cursor, like
        // onLoadMore but without loading more ads.
        LiveEventBus
            .get<Any>("EVENT_RECOMMEND_LOADMORE")
            .observe(this, Observer {
                mBlogEntity?.blog?.let {
                    blogVM.onDynamicListFc(it.id, FCAccount.mInstance.uid!!, mPrev, false)
                }
            })

        blogVM.apply {
            recommendList.observe(this@DynamicListFragment, Observer {
                // Runs on every result, error included, so the refresh state always ends.
                cancelRefresh()
                if (it != null && it.data != null) {
                    it.data?.let {data ->
                        mPrev = data.prev
                        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list).setHasMore(data.more)
                        data.blogs?.let { blogs -> blogListData.addAll(blogs) }
                        // The ad page config reaches the adapter only when the source blog has
                        // showAd set.
                        val dataFlowPage = if (mBlogEntity?.blog?.showAd == true) ADConfigManager.getBlogDetailAd() else null
                        dynamicAdapter.removeDuplicate(blogListData.toList(), blogVM.isRefresh, page = dataFlowPage)

                        // After a refresh result the list jumps back to its first row.
                        if (blogVM.isRefresh) requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)?.let {
                            it.scrollToPosition(0)
                        }
                    }

                } else if (it != null && it.error != null) LogUtils.i("发现页获取动态数据出现错误:${it.error?.message}")
            })
            shopFind.observe(this@DynamicListFragment, Observer{
                if (it != null && it.data != null) {
                    it.data?.let {
                        // Product results leave mPrev, the blog paging cursor, untouched.
                        if (it.goods.isNotNullAndEmpty()) {
                            // Products go straight into the adapter's shopData; nothing here asks
                            // the adapter to redraw.
                            dynamicAdapter.shopData.addAll(it.goods!!)
                        }
                    }
                } else if (it != null && it.error != null) LogUtils.i("发现页请求商品出现错误:${it.error?.message}")
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach is the earliest point at which requireActivity() succeeds, so the status bar
        // can be styled before the view is built.
        fullScreenWithTextNavigationTrans()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.activity_dynamic_list, true, false, container)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pull-to-refresh is off; this screen only grows through load-more.
        mRefreshView?.setEnableRefresh(false)
        requireView().findViewById<TitanRecyclerView>(R.id.trv_recommend_list)?.let {
            it.layoutManager = mRecommendManager
            it.adapter = dynamicAdapter
            it.setOnLoadMoreListener(this)
            it.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (!AppUtils.isDestroy(mActivity)) {
                        when(newState) {
                            // Once the list settles or stops, queued image requests continue.
                            RecyclerView.SCROLL_STATE_SETTLING,
                            RecyclerView.SCROLL_STATE_IDLE -> {
                                GlideApp.with(it.context).resumeRequests()
                            }
                            else -> {
                                // Reached only while dragging. Requests pause when the last dy was
                                // upward or over 100 and the view's own state is neither -1 nor
                                // dragging; both inner branches pause. Example: dy 150 pauses, dy
                                // 40 resumes.
                                if ((recyclerDy < 0 || 100 < recyclerDy) && recyclerView.scrollState != -1 && recyclerView.scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                                    if (newState != RecyclerView.SCROLL_STATE_DRAGGING && recyclerDy <= 100) {
                                        GlideApp.with(it.context).pauseRequests()
                                    } else {
                                        GlideApp.with(it.context).pauseRequests()
                                    }
                                } else {
                                    GlideApp.with(it.context).resumeRequests()
                                }
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    recyclerDy = dy
                    val linearlayoutmanager = recyclerView.layoutManager as LinearLayoutManager
                    // True when the bottom visible row is fully shown, so every scroll event at
                    // the list's end calls onLoadMore again.
                    if (linearlayoutmanager.findLastVisibleItemPosition() ==
                        linearlayoutmanager.findLastCompletelyVisibleItemPosition()) {
                        onLoadMore()
                    }
                    if (mBlogEntity?.blog != null) {
                        val firstVisible = linearlayoutmanager.findFirstVisibleItemPosition()
                        val titleBlogHeader: View = requireView().findViewById(R.id.titleBlogHeader)
                        val titleContent: TextView = requireView().findViewById(R.id.tv_title_content)
                        // Example: if group 0 has 3 children, first positions 1 to 3 show the blog
                        // header; position 0 or 4 and above show the title text.
                        if (firstVisible in 1..dynamicAdapter.getChildCount(0)) {
                            titleBlogHeader.visibility = View.VISIBLE
                            titleContent.visibility = View.GONE
                        } else {
                            titleBlogHeader.visibility = View.GONE
                            titleContent.visibility = View.VISIBLE
                        }
                    }
                }
            })
        }

        // The header view is reused as a compact title: zero padding, and width 0 between
        // split_header_top and the parent's end so it fills that span.
        val titleBlogHeader: View = requireView().findViewById(R.id.titleBlogHeader)
        titleBlogHeader.apply {
            setPaddingTop(0)
            setPaddingBottom(0)
            setPaddingLeft(0)
        }
        val params = titleBlogHeader.layoutParams as ConstraintLayout.LayoutParams
        params.width = 0
        params.startToEnd = R.id.split_header_top
        params.topToTop = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID
        params.endToEnd = ConstraintSet.PARENT_ID
        mBlogEntity?.let {
            mBlogEntity?.blog?.run {
                // Binds the source blog into the header as position 0, using the list's own
                // adapter.
                AllVH(titleBlogHeader, dynamicAdapter).bind(
                    0,
                    this
                )
            }
        }
        val titleContent: TextView = requireView().findViewById(R.id.tv_title_content)
        // A null title leaves the text empty.
        titleContent.text = mTitle


        requireView().findViewById<ImageButton>(R.id.img_logo).setOnClickListener {
            activity?.onBackPressed()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onViewCreated, so the adapter and RecyclerView already
        // exist here.
        val blogDetailAd = ADConfigManager.getBlogDetailAd()
        blogDetailAd?.uid = mBlogEntity?.blog?.uid ?: ""
        if (blogDetailAd != null && mBlogEntity?.blog?.showAd == true) {
            feedAdHelper = FeedAdHelper(blogDetailAd)
            feedAdHelper?.setFeedAdCallback(this)
            feedAdHelper?.loadAds()
        }

        mBlogEntity?.let {
            // The blog list is added before the single blog, so if that blog is already in the
            // list it keeps its place there.
            it.blogs?.let { blogs -> blogListData.addAll(blogs) }
            it.blog?.let { blog -> blogListData.add(blog)  }
        }

        if (blogListData.isNotNullAndEmpty()) {
            // The first push counts as a refresh, so the adapter starts from the seeded blogs
            // only.
            dynamicAdapter.removeDuplicate(blogListData.toList(), true, page = blogDetailAd)
        }

        mBlogEntity?.blog?.let {
            val blogId = it.id
            // personalPage must be set whenever blog is, or this throws. On a personal page
            // nothing is fetched and the list stays as seeded.
            val isPersionPage = mBlogEntity!!.personalPage!!
            if (!isPersionPage) {
                // A logged-in uid is required here; a null uid throws.
                val uid = FCAccount.mInstance.uid!!
                blogVM.shopRecommend(blogId, uid, null, false)
                blogVM.onDynamicListFc(blogId, uid, null, false)
            }
        }


        // Posted to the main looper so the scroll runs after the seeded data has been handed over
        // and the list has had a layout pass.
        Handler().post(object: Runnable{
            override fun run() {
                // Elvis binds tighter than >, so a null or 0 index skips the scroll.
                if (mBlogEntity?.blogIndex ?: 0 > 0) {
                    // Converts the blog index into the adapter's flat position; a negative result
                    // means it was not found, and nothing scrolls.
                    val index = dynamicAdapter.getRealGroupItemPosition(mBlogEntity?.blogIndex!!)
                    if (index >= 0) {
                        mRecommendManager.scrollToPositionWithOffset(index, 0)
                    }
                }
            }
        })

    }

    /**
     * Needs the view, since the builder receives the RecyclerView itself; the page key comes from
     * getPage().
     */
    private fun createDynamicAdapter(): GroupAdapter {
         return GroupAdapter.Builder()
            .setContext(mActivity)
            .setLifecycleOwner(this)
            .setModeVM(blogVM)
            .setTitanRecyclerView(requireView().findViewById(R.id.trv_recommend_list))
            .setBigImageBlogId(mBlogEntity?.blog?.id)
            .setMainChannel(false)
            .setFollow(true)
            .setPreImage(mPreImage)
             .setPage(getPage())
             .builder()
    }

    /**
     * Each call asks for the next blog page at mPrev and, if ads are enabled, another batch of
     * feed ads.
     */
    override fun onLoadMore() {
        mBlogEntity?.blog?.let {
            blogVM.onDynamicListFc(it.id, FCAccount.mInstance.uid!!, mPrev, false)
        }
        feedAdHelper?.loadAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the accumulated blogs so a recreated fragment starts empty.
        blogListData.clear()
    }


    override fun onLowMemory() {
        super.onLowMemory()
        // Frees Glide's in-memory image cache when the system is low on memory.
        GlideApp.get(requireContext()).clearMemory()
    }

    /**
     * 沉浸状态栏
     */
    private fun fullScreenWithTextNavigationTrans() {
        val activity = requireActivity()
        // The status bar becomes transparent; the content root's parent turns white and the
        // content gets a top margin equal to the bar's height, so nothing is drawn under it.
        BarUtils.transparentStatusBar(activity)
        activity.findViewById<View>(android.R.id.content).run {
            (parent as ViewGroup).run {
                setBackgroundColor(getColor(R.color.white))
            }
            BarUtils.addMarginTopEqualStatusBarHeight(this)
        }
    }

    override fun onFeedAdLoad(adList: MutableList<TTFeedAd>) {
        // Ad results from FeedAdHelper are handed to the adapter, which places them among the
        // blogs.
        dynamicAdapter.updateAdList(adList)
    }

    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        // The base title bar is hidden; this screen draws its own header and title.
        titleBar.visibility = View.GONE
    }

    /**
     * Page key given to the adapter builder and returned to callers of the title-bar interface.
     */
    override fun getPage(): String {
        return "blog_detail"
    }

}
