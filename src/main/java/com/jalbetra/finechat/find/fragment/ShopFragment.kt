/*
 * Shows blogs in a three-column grid, loaded page by page through OptimalProductVM, with an
 * optional blog from the fragment's arguments placed at the head of each batch. onCreate starts
 * the view model and observes shopList and cacheList. Each delivery passes through
 * removeRepeatList, which keeps a set of blogs already shown so that repeats across pages are
 * dropped, while a refresh replaces the adapter's data. mPrev holds the paging cursor from the
 * last successful page and is sent back by onLoadMore; onRefresh asks again with no cursor.
 * Tapping a cell opens DynamicListFragment through StartFragmentActivity.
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
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.ui.ITitleBar
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.vm.OptimalProductVM
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.widget.BaseTitleBar
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder

class ShopFragment: BaseFragment(), ITitleBar, TitanRecyclerView.OnLoadMoreListener {

    /**
     * Paging cursor copied from the last successful response's prev. It stays 0 until the first
     * page arrives, so an earlier onLoadMore sends 0.
     */
    private var mPrev: Long = 0
    private val shopAdapter by lazy { createShopAdapter() }
    private val shopVM by lazy { ViewModelProviders.of(this).get(OptimalProductVM::class.java) }

    private val mBlog by extraDelegate<Blog>("EXTRA_BLOG")
    /**
     * Holds the blogs already given to the adapter. Membership follows Blog's equals and hashCode.
     */
    private val hash by lazy { hashSetOf<Blog>() }

    /**
     * Uses view!!, so calling this before onCreateView or after the view is destroyed throws.
     */
    private fun findTrvList(): TitanRecyclerView? = view!!.findViewById(R.id.trvShopList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shopVM.initData()
        // The progress bar and refresh indicator are cleared before the null check, so a null or
        // failed result still ends the loading state. Only a result with no error and non-null
        // data changes the list.
        shopVM.shopList.observe(this, Observer { result->
            cancelRefresh()
            hideProgressBar()
            result?:return@Observer

            if(result.error == null && result.data != null) {
                //首次行填充传入的模型
                val list = ArrayList<Blog>()
                mBlog?.run {
                    // The passed-in blog is prepended to every page. After its first appearance
                    // the set in removeRepeatList drops it.
                    list.add(this)
                }
                // The !! on blogs, prev and more means a successful response missing any of them
                // throws.
                list.addAll(result.data?.blogs!!) //拉取的模型
                mPrev = result.data?.prev!!
                //去重添加
                removeRepeatList(list, shopVM.isRefresh)
                // After a refresh the list jumps back to the top, since setData replaced every
                // item.
                if (shopVM.isRefresh) { findTrvList()?.scrollToPosition(0) }
                findTrvList()?.setHasMore(result.data?.more!!)
            }
        })

        // Cached blogs are always merged as a refresh, which clears the seen set and replaces the
        // adapter contents. A null cache value throws at it!!.
        shopVM.cacheList.observe(this, Observer {
            val list = ArrayList<Blog>()
            mBlog?.run { list.add(0,this) }
            list.addAll(it!!) //拉取的模型
            removeRepeatList(list,true)
        })

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return setView(R.layout.fragment_find_shop, true, false, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findTrvList()?.run {
           this.layoutManager =  GridLayoutManager(mActivity,3)
            this.adapter = shopAdapter //添加数据源
            this.setOnLoadMoreListener(this@ShopFragment) //添加加载刷新
            val dimension = getDim(R.dimen.divider_1)
            this.addItemDecoration(
                GridDividerItemDecoration(dimension, dimension, getColor(R.color.white))
            )
            //监听是否滑动到底部
            addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Calls onLoadMore whenever the last item is completely visible. For example,
                    // with 30 items, once position 29 is fully on screen another page is requested
                    // with mPrev.
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    //加载更多
                    if(layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) onLoadMore()
                }
            })
        }
    }

    override fun onLoadMore() {
        val uid = FCAccount.mInstance.uid
        // Throws if the account has no uid.
        shopVM.requestShop(uid!!, mPrev, false)
    }
    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        val uid = FCAccount.mInstance.uid
        // A null cursor with isRefresh true asks for the first page again.
        shopVM.requestShop(uid!!, null, true)
    }

    /**
     * Example: hash holds A and B, and list is [A, C, C]. Without refresh, only one C is appended.
     * With refresh, the set is cleared first, so [A, C] replaces the data.
     */
    private fun removeRepeatList(list: MutableList<Blog>,isRefresh: Boolean){
        val newList = ArrayList<Blog>()
        if(isRefresh) hash.clear()
        list.forEach { if (hash.add(it)) newList.add(it) }
        if(isRefresh) shopAdapter.setData(newList) else shopAdapter.addDataEnd(newList)
    }


    private fun createShopAdapter(): QuickAdapter<Blog> {
        return object : QuickAdapter<Blog>(R.layout.list_item_user_album,ArrayList()){
            override fun bindView(holder: AutoViewHolder?, position: Int, model: Blog?) {
                super.bindView(holder, position, model)
                val ivUserAlbum = holder?.get<ImageView>(R.id.ivUserAlbum)
                val ivUserAlbumRightTop = holder?.get<ImageView>(R.id.ivUserAlbumRightTop)
                var imgUrl:String? = null
                // Views are reset before the null check because holders are recycled. Without
                // this, a reused cell would keep the previous blog's image, badge and click
                // handler.
                ivUserAlbum?.setImageDrawable(null)
                ivUserAlbumRightTop?.setImageDrawable(null)
                ivUserAlbum?.setOnClickListener(null)
                if (model == null) return
                // Picks the image in this order: first image, then goods pic, then video cover. If
                // none is found, the cell stays blank and does nothing on tap.
                if (model.imgs.isNotNullAndEmpty()) {
                    imgUrl = model.imgs!!.first().url //取第一张图片
                } else if (model.goods != null) {
                    imgUrl = model.goods?.pic
                } else if (model.video != null) {
                    imgUrl = model.video?.coverUrl
                }
                imgUrl?.run {
                    ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(this), ivUserAlbum)
                    ivUserAlbumRightTop?.setImageResource(R.drawable.blog_ablum_center)
                    ivUserAlbum?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The page opens only when Utils.isFastClick() returns true.
                            if (Utils.isFastClick()) {
                                val entity = BlogEntity(model, null, null, false)
                                val bundle = Bundle()
                                bundle.putString("EXTRA_TITLE", "发现")
                                    bundle.putParcelable("PERSION_BLOG_ENTITY", entity)
                                    bundle.putSerializable("EXTRA_FRAGMENT_CLS", DynamicListFragment::class.java)
                                    // The preload URL is passed only for blogs with images, and it
                                    // is built with the same aliSMUrl transform the cell uses.
                                    if (model.imgs.isNotNullAndEmpty()) {
                                        val tmp = arrayOf(ImageLoadUtil.aliSMUrl(model.imgs!!.first().url))
                                        bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE", arrayListOf(*tmp))
                                    }
                                    StartFragmentActivity.startActivity(holder!!.itemView.context, bundle)
                            }
                        }
                    })
                }
            }
        }
    }


    override fun onTitleBarInited(titleBar: BaseTitleBar) {
        titleBar.setActionImage(R.drawable.ic_find_collection_normal)
        // If mImageAction is null, no click listener is attached.
        titleBar.mImageAction?.setOnClickListener {
            if (Utils.isFastClick()) {
                val bundle = Bundle()
                bundle.putSerializable("EXTRA_FRAGMENT_CLS", WishListFragment::class.java)
                bundle.putString("EXTRA_TITLE", "心愿单")
                StartFragmentActivity.startActivity(mActivity,bundle)
            }
        }
    }
}
