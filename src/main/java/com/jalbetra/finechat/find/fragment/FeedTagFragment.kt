/*
 * Shows a three-column grid of blogs for one tag and pages them in from FeedTagVM. onCreate reads
 * the tag argument, starts the view model and observes two streams. Cached blogs always replace
 * the grid. Network pages replace it on refresh and are appended otherwise. Both streams go
 * through removeRepeatList, whose shared hash set keeps a blog from showing twice until a refresh
 * clears it. Paging is driven by scrolling and by the end of each loaded page, guarded by mLoading
 * and mHasMore, and each response's prev value is sent with the next request.
 */
package com.jalbetra.finechat.find.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.dorritra.framework.utils.extraDelegate
import com.dorritra.framework.view.recycleview.divider.GridDividerItemDecoration
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.BlogTag
import com.jalbetra.finechat.find.remote.resp.OptimalProductResp
import com.jalbetra.finechat.find.vm.FeedTagVM
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder

class FeedTagFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tag must be supplied under EXTRA_TAG, because tag!! throws without it; initData runs
        // before either observer is registered.
        tag = arguments?.getParcelable(EXTRA_TAG)
        shopVM.initData(tag!!.id)
        // The refresh and progress indicators are cleared and mLoading is reset on every delivery,
        // failures included, but the list, cursor and more flag change only when the result has
        // data and no error.
        shopVM.shopList.observe(this, Observer<LiveResult<OptimalProductResp>> { data ->
            cancelRefresh()
            hideProgressBar()
            mLoading = false
            if (data != null && data.error == null && data.data != null) {
                val list = ArrayList<Blog>()
                // mBlog is added to every page; the dedupe set drops it if an earlier
                // page already showed it.
                if (mBlog != null) {
                    list.add(mBlog!!)
                }
                list.addAll(data.data!!.blogs)
                // prev is kept as the cursor that onLoadMore sends with the next request.
                mPrev = data.data!!.prev
                mHasMore = data.data!!.more
                removeRepeatList(list, shopVM.isRefresh)
                if (shopVM.isRefresh) {
                    requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.scrollToPosition(0)
                }
                requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.setHasMore(data.data!!.more)
                // This check runs right after a page is added, so the next page is fetched when
                // the new one is too short to reach the threshold and no scroll event would fire.
                if (data.data!!.more) {
                    autoLoadMore(requireView().findViewById(R.id.trvShopList))
                }
            }
        })
        // Cached blogs replace the whole grid and reset the dedupe set, just as a refresh does.
        shopVM.cacheList.observe(this, Observer<List<Blog>> { dataEntity ->
            // 读取缓存
            val list = ArrayList<Blog>()
            if (mBlog != null) {
                list.add(0, mBlog!!)
            }
            list.addAll(dataEntity!!)
            removeRepeatList(list, true)
        })
    }

    private val shopAdapter: QuickAdapter<Blog> by lazy {
        createShopAdapter()
    }

    private val shopVM: FeedTagVM by lazy {
        ViewModelProviders.of(this).get(FeedTagVM::class.java)
    }

    /**
     * Optional blog read from the arguments under EXTRA_BLOG; when present, it is put first on the
     * grid.
     */
    private val mBlog: Blog? by extraDelegate("EXTRA_BLOG")

    /**
     * Holds the blogs shown since the last refresh; membership follows Blog's equals and hashCode.
     */
    private val hash: HashSet<Blog> by lazy {
        HashSet<Blog>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_find_shop, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.apply {
            layoutManager = GridLayoutManager(mActivity, 3)
        }
        requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.adapter = shopAdapter
        requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.setOnLoadMoreListener(this)
        // The same divider width is used in both directions, drawn in white.
        val dividerWidth = getDim(R.dimen.divider_1)
        requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.addItemDecoration(GridDividerItemDecoration(dividerWidth, dividerWidth, getColor(R.color.white)))
        requireView().findViewById<TitanRecyclerView>(R.id.trvShopList)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                autoLoadMore(recyclerView)
            }
        })
    }

    /**
     * Requests the next page when the last visible position falls within the last five items. With
     * 30 items, position 25 triggers it (25 > 24) and position 24 does not.
     */
    private fun autoLoadMore(recyclerView: RecyclerView) {
        val layoutManager: GridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        if (!mLoading && mHasMore && lastVisibleItem > shopAdapter.itemCount - 6) {
            onLoadMore()
        }
    }

    /**
     * Cursor taken from the latest successful page; it stays 0 until the first page arrives.
     */
    private var mPrev: Long = 0

    /**
     * True while a load-more request is pending, so further scrolling does not send a second one.
     */
    private var mLoading = false

    /**
     * Starts true so the first scroll can page; each successful response replaces it with its more
     * flag.
     */
    private var mHasMore = true

    override fun onLoadMore() {
        mLoading = true
        // The last argument is false here and true in onRefresh; the observer reads
        // shopVM.isRefresh to decide between appending and replacing.
        shopVM.requestShop(tag!!.id, mPrev, false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // A refresh passes null instead of mPrev as the cursor.
        shopVM.requestShop(tag!!.id, null, true)
    }

    private var tag: BlogTag? = null

    /**
     * Keeps the blogs not yet in hash, in their original order. A duplicate within the same result
     * is also dropped, so mBlog shows at most once, and only on the first page after a refresh or
     * cache load. Refresh clears hash first and replaces the adapter data; otherwise the new blogs
     * are appended.
     */
    private fun removeRepeatList(result: List<Blog>, isRefresh: Boolean) {
        val filterResult = ArrayList<Blog>()
        if (isRefresh) {
            hash.clear()
        }
        for (article in result) {
            if (hash.add(article)) {
                filterResult.add(article)
            }
        }
        if (isRefresh) {
            shopAdapter.setData(filterResult)
        } else {
            shopAdapter.addDataEnd(filterResult)
        }
    }

    private fun createShopAdapter(): QuickAdapter<Blog> {
        return object : QuickAdapter<Blog>(R.layout.list_item_user_album, ArrayList<Blog>()) {
            /**
             * holder and model may be null; with a null model, nothing here changes the item's
             * views.
             */
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Blog?) {
                super.bindView(holder, position, model)
                val ivUserAlbum: ImageView? = holder?.get(R.id.ivUserAlbum)
                val ivUserAlbumRightTop: ImageView? = holder?.get(R.id.ivUserAlbumRightTop)
                if (model != null) {
                    // Cover source priority is first image, then video cover, then goods picture;
                    // with none, the image and click handler are cleared.
                    val url = when {
                        isNotNullAndEmpty(model.imgs) -> model.imgs!!.first().url
                        model.video != null -> model.video?.coverUrl
                        model.goods != null -> model.goods!!.pic
                        else -> null
                    }
                    when {
                        // Corner icon priority is goods badge, then the multi-image icon when
                        // there is more than one image, then video; in every other case the icon
                        // is cleared.
                        model.goods != null -> ivUserAlbumRightTop?.setImageResource(R.drawable.blog_ablum_center)
                        isNotNullAndEmpty(model.imgs) && model.imgs!!.size > 1 -> ivUserAlbumRightTop?.setImageResource(R.mipmap.ic_user_album_multi)
                        model.video != null -> ivUserAlbumRightTop?.setImageResource(R.mipmap.ic_user_album_video)
                        //默认(1张图)情况不显示图标
                        else -> ivUserAlbumRightTop?.setImageBitmap(null)
                    }
                    if (url != null) {
                        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(url), ivUserAlbum)
                        // The listener captures this model, so it is set again on each bind to
                        // stay correct on recycled views.
                        ivUserAlbum?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The page opens only when Utils.isFastClick() returns true.
                                if (Utils.isFastClick()) {
                                    // The blog is wrapped in a BlogEntity and passed with
                                    // DynamicListFragment as the fragment class for
                                    // StartFragmentActivity to show.
                                    val blogEntity = BlogEntity(model, null, null, false)
                                    val bundle = Bundle()
                                    bundle.putString("EXTRA_TITLE", "发现")
                                    bundle.putParcelable("PERSION_BLOG_ENTITY", blogEntity)
                                    bundle.putSerializable("EXTRA_FRAGMENT_CLS", DynamicListFragment::class.java)
                                    // Preload the first image for the opened page
                                    if (isNotNullAndEmpty(model.imgs)) {
                                        val strs = ArrayList<String>()
                                        strs.add(ImageLoadUtil.aliSMUrl(model.imgs!!.first().url))
                                        bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE", strs)
                                    }

                                    StartFragmentActivity.startActivity(holder!!.itemView.context, bundle)
                                }
                            }
                        })
                    } else {
                        ivUserAlbum?.setImageDrawable(null)
                        ivUserAlbum?.setOnClickListener(null)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Argument key for the BlogTag parcelable that onCreate reads.
         */
        const val EXTRA_TAG = "EXTRA_TAG"
    }
}
