/*
 * Fills a blog child row that shows the author's other goods in a horizontal list, and links the
 * row to the author's user center. bind sets the header, removes the favorite observers of earlier
 * rows, and installs an adapter over shopData. Each adapter row shows one goods item and registers
 * a pair of observers on the BlogVM favorite and deleteFavorite LiveData. The favoriteObservers
 * map, keyed by each row's favorite view, lets a rebind remove those observers again. Tapping an
 * item opens it through TaoBaoHelper or the Kepler web view service, and mOpenAppAction handles
 * the status that the Kepler service reports back.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * shopData is the same list on every bind, whatever blog is passed. Whenever blogVM and its
 * favorite LiveData are non-null, lifecycleOwner must be non-null too, because the row binding
 * force-unwraps it.
 */
class BlogShopList(
    itemView: View,
    val shopData: List<Goods>,
    val blogVM: BlogVM?,
    val lifecycleOwner: LifecycleOwner?
) : ChildVH(itemView) {
    /**
     * Only the author fields of blog are read here. The goods come from the constructor, not from
     * blog.
     */
    override fun bind(postion: Int, blog: Blog) {
        itemView.findViewById<TextView>(R.id.tvStoreTitle).text = "${blog.author?.name}的更多商品"
        // This changes the author object held by blog, so onAvatarClick later passes userType 1 to
        // UserCenterActivity. With a null author nothing is set.
        blog.author?.userType = 1
        itemView.findViewById<TextView>(R.id.tvLookStore).setOnClickListener {
            onAvatarClick(blog)
        }

        // A new layout manager and adapter are set on every bind. They all read the same shopData
        // list passed to the constructor. The rows of the adapter they replace drop their
        // observers.
        favoriteObservers.keys.toList().forEach { removeFavoriteObservers(it) }
        // If the list view is absent, no adapter is set, although the old observers were already
        // removed above.
        itemView.findViewById<TitanRecyclerView>(R.id.trvShopList)?.apply {
            layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            adapter = object : QuickAdapter<Goods>(R.layout.blog_shop_list_item, shopData) {
                // Called for each visible goods row, including recycled holders, which is why the
                // observers of the holder's previous goods are dropped first.
                override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
                    super.bindView(holder, position, model)
                    val icon: ImageView? = holder?.get(R.id.iv_shop_icon)
                    val title: TextView? = holder?.get(R.id.tv_shop_title)
                    val price: TextView? = holder?.get(R.id.tv_shop_price)
                    val favorite: TextView? = holder?.get(R.id.tv_shop_favorite)
                    val ivBuy: ConstraintLayout? = holder?.get(R.id.clShopItem)
                    // Observers are added for each bound item, and those of the goods that this row
                    // showed before are removed. Each one compares result.data with its own goods
                    // id, so one favorite result updates only the matching row.
                    model?.let { goods ->
                        favorite?.let { removeFavoriteObservers(it) }
                        // For example, goods with id 42 react to result.data "42" but ignore "43".
                        // A result that carries an error or null data changes nothing.
                        val favoriteObserver = Observer<LiveResult<String?>?> { result ->
                            if (result != null && result.error == null && result.data != null) {
                                if (goods.id.toString() == result.data) {
                                    goods.isFavorite = true
                                    favorite?.isSelected = goods.isFavorite
                                }
                            }
                        }

                        // Mirrors favoriteObserver, but clears the flag when a matching delete
                        // succeeds.
                        val deleteFavoriteObserver = Observer<LiveResult<String?>?> { result ->
                            if (result != null && result.error == null && result.data != null) {
                                if (goods.id.toString() == result.data) {
                                    goods.isFavorite = false
                                    favorite?.isSelected = goods.isFavorite
                                }
                            }
                        }
                        // LiveData hands its latest value to a newly added observer while the
                        // owner is active, so a favorite result already stored can reselect a
                        // matching row as soon as it binds.
                        blogVM?.favorite?.observe(lifecycleOwner!!, favoriteObserver)
                        blogVM?.deleteFavorite?.observe(lifecycleOwner!!, deleteFavoriteObserver)
                        // A pair is recorded only when the row has a favorite view, and a rebind
                        // of that view finds it there.
                        favorite?.let { favoriteObservers[it] = favoriteObserver to deleteFavoriteObserver }

                        ImageLoadUtil.loadImageCircle(
                            ImageLoadUtil.aliSMUrl(goods.pic),
                            icon,
                            30,
                            0,
                            1000
                        )

                        // A null title leaves the text empty, and a price of null or 0 shows a
                        // fixed prompt instead of an amount.
                        title?.text = goods.title
                        price?.apply {
                            val goodsPrice = goods.price
                            if (goodsPrice == null || goodsPrice == 0) {
                                text = "点击查看价格"
                            } else {
                                // The amount comes from AmountUtils.changeF2Y, placed after a yen
                                // sign and two spaces.
                                text = "¥  ${AmountUtils.changeF2Y(goodsPrice)}"
                            }
                        }

                        favorite?.apply {
                            // The view follows the flag stored on the goods object, which the
                            // observers update, so a recycled row shows the latest known state.
                            isSelected = goods.isFavorite
                        }

                        // A tap only sends the request. The view is reselected later, when the
                        // observers see the matching result. The current uid must be non-null.
                        favorite?.setOnClickListener {
                            if (goods.isFavorite) {
                                blogVM?.deleteFavoriteShop(
                                    FCAccount.mInstance.uid!!,
                                    goods.id.toString()
                                )
                            } else {
                                blogVM?.favoriteShopWish(
                                    FCAccount.mInstance.uid!!,
                                    goods.id.toString()
                                )
                            }
                        }

                        // Origin 1 requires the item view's context to be an Activity. Origin 2
                        // keeps the returned task in mKelperTask. Any other origin does nothing.
                        ivBuy?.setOnClickListener {
                            if (goods.origin == 1) {
                                TaoBaoHelper.goGoodsDetail(itemView.context as Activity, goods.shareUrl)
                            }else if (goods.origin == 2){
                                val kepService = KeplerApiManager.getWebViewService()
                                mKelperTask =
                                    kepService.openAppWebViewPage(
                                        itemView.context,
                                        goods.shareUrl,
                                        mKeplerAttachParameter,
                                        mOpenAppAction
                                    )
                            }

                        }

                    }

                }
            }
        }
    }

    /** The favorite and unfavorite observers of each bound row, by its favorite view. */
    private val favoriteObservers =
        HashMap<View, Pair<Observer<LiveResult<String?>?>, Observer<LiveResult<String?>?>>>()

    /**
     * Removes the map entry and detaches both observers from the view model. A view with no entry
     * is ignored.
     */
    private fun removeFavoriteObservers(favorite: View) {
        favoriteObservers.remove(favorite)?.let { (favoriteObserver, deleteFavoriteObserver) ->
            blogVM?.favorite?.removeObserver(favoriteObserver)
            blogVM?.deleteFavorite?.removeObserver(deleteFavoriteObserver)
        }
    }

    private fun onAvatarClick(blog: Blog) {
        // Compares the uids with Kotlin's null-aware equals, so two null uids count as equal and
        // the user center is not opened.
        if (!FCAccount.mInstance.uid.equals(blog.uid)) {

            UserCenterActivity.startActivity(
                itemView.context,
                blog?.author, blog.author?.userType
            )
        }
    }

    /**
     * Holds the task returned by the most recent Kepler open. onStatus clears it for every status
     * except 1.
     */
    private var mKelperTask: KelperTask? = null
    /**
     * Built on first use and shared by every Kepler open from this holder.
     */
    private val mKeplerAttachParameter: KeplerAttachParameter by lazy {
        KeplerAttachParameter()
    }

    /**
     * Passed to openAppWebViewPage, which reports progress through onStatus.
     */
    val mOpenAppAction = object : OpenAppAction {
        override fun onStatus(status: Int, url: String?) {
            // The task is cleared on a Default-dispatcher coroutine, and then a Main-dispatcher
            // coroutine starts any activity.
            GlobalScope.launch(Dispatchers.Default) {
                if (status != 1) {
                    mKelperTask = null
                }
                GlobalScope.launch(Dispatchers.Main) {
                    // These statuses fall back to opening the returned url directly
                    when (status) {
                        -1100 -> {
                            Uri.parse(url).also {
                                Intent(Intent.ACTION_VIEW, it).also {
                                    itemView.context?.startActivity(it)
                                }
                            }
                        }
                        // Statuses -1100, 2, 3 and 4 are handled alike; any other status, 1
                        // included, starts nothing.
                        2 -> {
                            Uri.parse(url).also {
                                Intent(Intent.ACTION_VIEW, it).also {
                                    itemView.context?.startActivity(it)
                                }
                            }
                        }
                        3 -> {
                            Uri.parse(url).also {
                                Intent(Intent.ACTION_VIEW, it).also {
                                    itemView.context?.startActivity(it)
                                }
                            }
                        }
                        4 -> {
                            Uri.parse(url).also {
                                Intent(Intent.ACTION_VIEW, it).also {
                                    itemView.context?.startActivity(it)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
