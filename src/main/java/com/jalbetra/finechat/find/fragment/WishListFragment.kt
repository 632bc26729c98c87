/*
 * Shows a two-column grid of goods that pages forward by a cursor, lets each item be marked or
 * unmarked as a favorite, and opens an item through TaoBaoHelper or the Kepler web view service.
 * Requests go through OptimalProductVM and BlogVM, and their LiveData results are observed in
 * onCreate, so list pages and favorite changes arrive asynchronously and are written into the same
 * adapter. A refresh replaces the adapter data and clears the set of seen goods, while a load-more
 * appends only goods not already seen. The prev value from each response becomes mPrev for the
 * next onLoadMore, and mGoods remembers which item was tapped so favorite results can be matched
 * back to it.
 */
package com.jalbetra.finechat.find.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.dorritra.framework.view.recycleview.divider.GridDividerItemDecoration
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.vm.OptimalProductVM
import com.jalbetra.finechat.mine.model.Goods
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WishListFragment : BaseFragment(), TitanRecyclerView.OnLoadMoreListener {

    private val wishVM by lazy {
        ViewModelProviders.of(this).get(OptimalProductVM::class.java)
    }

    val blogVM by lazy {
        ViewModelProviders.of(this).get(BlogVM::class.java)
    }

    /**
     * Goods shown since the last refresh; whether a Goods counts as a duplicate is decided by its
     * equals and hashCode.
     */
    private val hash by lazy {
        hashSetOf<Goods>()
    }


    /**
     * Paging cursor copied from the latest list response and passed to the next load-more request;
     * the first request and refreshes pass null instead.
     */
    private var mPrev: Long = 0

    private val wishListAdapter: QuickAdapter<Goods> by lazy {
        createAdapter()
    }

    /**
     * Item whose favorite button was tapped last; each tap overwrites it, so only a result for the
     * most recent tap can match.
     */
    var mGoods: Goods? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested before the view exists with refresh set to true, so the first response
        // replaces the empty adapter data; uid!! throws if the account has no uid.
        wishVM.requestCollectionList(FCAccount.mInstance.uid!!, null, true)
        // Progress and refresh indicators are cleared for every result, including errors.
        wishVM.goodsList.observe(this, Observer { result ->
            hideProgressBar()
            cancelRefresh()

            result?.run {
                data?.apply {
                    mPrev = prev
                    // Tells the list whether more pages exist, which decides if load-more keeps
                    // firing.
                    requireView().findViewById<TitanRecyclerView>(R.id.trvWishList).setHasMore(more)
                    // An empty or null goods list leaves the current adapter data and the dedup
                    // set untouched, unless the request was a refresh, which empties the list.
                    if (goods.isNotNullAndEmpty() || wishVM.isRefresh) {
                        removeRepeatList(goods.orEmpty(), wishVM.isRefresh)
                        if (wishVM.isRefresh) {
                            // The empty-list tips appear only when a refresh returns no goods; a
                            // load-more never changes them.
                            requireView().findViewById<RelativeLayout>(R.id.llWishListTips).visibility =
                                if (goods.isNullOrEmpty()) View.VISIBLE else View.GONE
                            requireView().findViewById<TitanRecyclerView>(R.id.trvWishList)
                                .scrollToPosition(0)
                        }
                    }
                } ?: error?.let { createToast(it.message.toString()) }
            }

        })

        // The result data is the id string of the goods just marked as a favorite; it only takes
        // effect when it equals mGoods' id, so a late result for an earlier tap is ignored.
        blogVM.favorite.observe(this, Observer { result ->
            result?.run {
                data?.apply {
                    val favoriteId = this
                    mGoods?.apply {
                        if (id.toString() == favoriteId) {
                            mGoods?.isFavorite = true
                            requireView().findViewById<TextView>(R.id.tvCollection)?.isSelected =
                                mGoods?.isFavorite ?: false
                            // mGoods is the same object held in the adapter list, so redrawing
                            // lets bindView pick up the changed isFavorite.
                            wishListAdapter.notifyDataSetChanged()
                        }
                    }

                } ?: error?.let { createToast(it.message.toString()) }
            }
        })

        // Mirror of the favorite observer: a matching id clears isFavorite instead of setting it.
        blogVM.deleteFavorite.observe(this, Observer { result ->
            result?.run {
                data?.apply {
                    val favoriteId = this
                    mGoods?.apply {
                        if (id.toString() == favoriteId) {
                            mGoods?.isFavorite = false
                            requireView().findViewById<TextView>(R.id.tvCollection)?.isSelected =
                                mGoods?.isFavorite ?: false
                            wishListAdapter.notifyDataSetChanged()
                        }
                    }

                } ?: error?.let { createToast(it.message.toString()) }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setView(R.layout.fragment_find_shop_wish_list, true, false, container)
    }

    private fun createAdapter() = object :
        QuickAdapter<Goods>(R.layout.find_shop_wish_list_item, arrayListOf()) {

        // Rows are rebound from the model on every notify, so the selected state of the button
        // always follows model.isFavorite.
        override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
            super.bindView(holder, position, model)
            val cover = holder?.get<ImageView>(R.id.logo)
            val title = holder?.get<TextView>(R.id.title_textView)
            val price = holder?.get<TextView>(R.id.price_textView)
            val tvCollection = holder?.get<TextView>(R.id.tvCollection)
            val clRoot = holder?.get<ConstraintLayout>(R.id.clRoot)

            model?.run {
                ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliSMUrl(pic), cover, 40, 0, 1000)
                title?.text = model.title
                val p = model.price
                // A null or zero price shows a tap-to-see-price prompt; any other value is
                // formatted by AmountUtils.changeF2Y.
                if (p == null || p == 0) {
                    price?.text = "点击查看价格"
                } else {
                    price?.text = "¥  " + AmountUtils.changeF2Y(p)
                }

                tvCollection?.isSelected = isFavorite
                //收藏
                tvCollection?.setOnClickListener {
                    // Stored before the request so the favorite observers can match the returned
                    // id to this item.
                    mGoods = model
                    // The item's current state picks the call: an item already marked as a
                    // favorite is removed, otherwise it is added.
                    if (model.isFavorite) {
                        blogVM.deleteFavoriteShop(
                            FCAccount.mInstance.uid!!,
                            model.id.toString()
                        )
                    } else {
                        blogVM.favoriteShopWish(
                            FCAccount.mInstance.uid!!,
                            model.id.toString()
                        )
                    }
                }

                clRoot?.setOnClickListener {
                    // Origin 1 opens through TaoBaoHelper and origin 2 through the Kepler web
                    // view; any other origin does nothing on tap.
                    when (model.origin) {
                        1 -> TaoBaoHelper.goGoodsDetail(holder!!.itemView.context as Activity, model.shareUrl)
                        // The returned task is kept so the open-app callback can clear it later.
                        2 -> mKelperTask = KeplerApiManager.getWebViewService().openAppWebViewPage(
                            holder!!.itemView.context,
                            model.shareUrl,
                            mKeplerAttachParameter,
                            mOpenAppAction
                        )

                    }
                }

            }

        }

    }

    var mKelperTask: KelperTask? = null

    /**
     * 创建传递给电商sdk的自定义信息
     */
    val mKeplerAttachParameter by lazy {
        val keplerAttachParameter = KeplerAttachParameter()
        keplerAttachParameter
    }

    /**
     * 调用 openAppWebViewPage 时的回调
     */
    val mOpenAppAction by lazy {
        // Any status other than 1 drops the stored task; the browser fallback then runs on the
        // main thread because starting an activity needs it.
        object : OpenAppAction {
            override fun onStatus(status: Int, url: String) {
                GlobalScope.launch(Dispatchers.Default) {
                    if (status != 1) {
                        mKelperTask = null
                    }
                    GlobalScope.launch(Dispatchers.Main) {
                        // 以下状态下在主线程中用浏览器打开链接
                        when (status) {
                            -1100, 2, 3, 4 -> {
                                val uri = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                // When mActivity is null, the link is not opened.
                                mActivity?.startActivity(intent)
                            }
                        }
                    }
                }
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitanRecyclerView>(R.id.trvWishList)
            ?.setOnLoadMoreListener(this)
        // Two columns, so each row holds two goods.
        requireView().findViewById<TitanRecyclerView>(R.id.trvWishList)?.layoutManager =
            GridLayoutManager(
                mActivity,
                2
            )
        requireView().findViewById<TitanRecyclerView>(R.id.trvWishList)?.adapter =
            wishListAdapter

        val dim = getDim(R.dimen.divider_1)
        requireView().findViewById<TitanRecyclerView>(R.id.trvWishList)?.addItemDecoration(
            GridDividerItemDecoration(
                dim,
                dim,
                getColor(R.color.white)
            )
        )
        //滑动到底部时加载更多
        requireView().findViewById<TitanRecyclerView>(R.id.trvWishList)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // On every scroll event where the last visible item is also fully visible, onLoadMore
            // is called in addition to the list's own load-more listener. The same cursor can
            // therefore be requested more than once, and removeRepeatList drops the goods that
            // were already shown.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val lastItemCompletelyVisiblePosition =
                    layoutManager.findLastCompletelyVisibleItemPosition()
                val lastItemVisiblePosition = layoutManager.findLastVisibleItemPosition()
                if (lastItemCompletelyVisiblePosition == lastItemVisiblePosition) {
                    onLoadMore()
                }
            }
        })

    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        super.onRefresh(refreshLayout)
        // A refresh asks for the first page with a null cursor and true, so the result replaces
        // the list.
        wishVM.requestCollectionList(FCAccount.mInstance.uid!!, null, true)
    }

    override fun onLoadMore() {
        // Continues from the cursor returned by the latest response.
        wishVM.requestCollectionList(FCAccount.mInstance.uid!!, mPrev, false)
    }

    /**
     * Adds only goods not seen before. For example, with the seen set holding {A, B} and a
     * load-more returning [B, C, C], only [C] is appended. A refresh returning [A] first clears
     * the set and then replaces the adapter data with [A].
     */
    fun removeRepeatList(list: List<Goods>, isRefresh: Boolean) {
        val beans = arrayListOf<Goods>()
        if (isRefresh) {
            hash.clear()
        }
        list.forEach {
            if (hash.add(it)) {
                beans.add(it)
            }
        }

        if (isRefresh) {
            wishListAdapter.setData(beans)
        } else {
            wishListAdapter.addDataEnd(beans)
        }
    }
}
