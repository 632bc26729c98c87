/*
 * Shows a list of wish-list Goods with image, title, price and a favorite toggle, and opens an
 * item's shareUrl through the Kepler web-view service or TaoBaoHelper, depending on its origin.
 * Data comes in through removeRepeatList, which drops duplicates and then either replaces the list
 * with setData or appends with addDataEnd. Favorite taps go to BlogVM. Each holder observes
 * BlogVM's favorite and deleteFavorite results, with the fragment as lifecycle owner, and updates
 * its own toggle when the returned id matches its current item.
 */
package com.jalbetra.finechat.find.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.find.fragment.WishListFragment
import com.jalbetra.finechat.mine.model.Goods
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WishListAdapter(val blogVM: BlogVM, val wishListFragment: WishListFragment) :
    RecyclerView.Adapter<WishListAdapter.WishListViewHolder>() {
    /**
     * Read by every bind and observer. setData swaps in the caller's list itself rather than a
     * copy.
     */
    var mData = mutableListOf<Goods>()
    /**
     * Goods already shown since the last refresh. It lives across calls so that appended pages are
     * filtered against earlier ones.
     */
    private val hash = HashSet<Goods>()
    /**
     * Holds the task returned when a page is opened. The open-app callback clears it for every
     * status except 1.
     */
    private var mKelperTask: KelperTask? = null
    /**
     * Set on each onCreateViewHolder call. The open-app callback uses it to start the view intent.
     */
    private var mContext: Context? = null
    private val mKeplerAttachParameter = KeplerAttachParameter()
    inner class WishListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Called by the Kepler SDK with a status and url. Only statuses -1100, 2, 3 and 4 lead to the
     * url being opened.
     */
    val mOpenAppAction = object : OpenAppAction {
        override fun onStatus(status: Int, url: String?) {
                GlobalScope.launch(Dispatchers.Default) {
                    if (status != 1) {
                        mKelperTask = null
                    }
                    // Starting an activity needs the main thread, so the intent is launched from a
                    // Main-dispatcher coroutine.
                    GlobalScope.launch(Dispatchers.Main) {
                        // For these statuses the returned url is opened with a view intent
                        when (status) {
                            -1100, 2, 3, 4 -> {
                                val uri = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                mContext?.startActivity(intent)
                            }
                        }
                    }
                }
        }
    }

    fun setData(data: MutableList<Goods>) {
        this.mData = data
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: WishListViewHolder, position: Int) {
        val ivCollectionImage = holder.itemView.findViewById<ImageView?>(R.id.ivCollectionImage)
        val tvCollectionDesc = holder.itemView.findViewById<TextView?>(R.id.tvCollectionDesc)
        val tvCollectionMuch = holder.itemView.findViewById<TextView?>(R.id.tvCollectionMuch)
        val tvCollection = holder.itemView.findViewById<TextView?>(R.id.tvCollection)
        val clLayOut = holder.itemView.findViewById<ConstraintLayout?>(R.id.clLayOut)
        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(mData[position].pic), ivCollectionImage)
        tvCollectionDesc?.text = mData[position].title

        // A null or zero price shows the placeholder text instead of an amount. Any other value is
        // passed through AmountUtils.changeF2Y and prefixed with the currency sign.
        if (mData[position].price == 0 || mData[position].price == null) {
            tvCollectionMuch?.text = "点击查看价格"
        } else {
            tvCollectionMuch?.text = "¥  " + AmountUtils.changeF2Y(mData[position].price!!)
        }
        tvCollection?.isSelected = mData[position].isFavorite
        // Only sends the request; the toggle's selected state changes later, in the observers
        // registered in onCreateViewHolder.
        tvCollection?.setOnClickListener {
            if(mData[position].isFavorite == true){
                blogVM.deleteFavoriteShop(FCAccount.mInstance.uid!!,mData[position].id.toString())
            }else{
                blogVM.favoriteShopWish(FCAccount.mInstance.uid!!,mData[position].id.toString())
            }
        }
        clLayOut?.setOnClickListener {
            // origin 2 opens shareUrl in the Kepler web view; origin 1 hands it to TaoBaoHelper.
            // Any other origin does nothing on tap.
            if (mData[position].origin == 2) {
                //跳转京东
                mKelperTask = KeplerApiManager.getWebViewService().openAppWebViewPage(
                    holder.itemView.context, mData[position].shareUrl, mKeplerAttachParameter, mOpenAppAction)
            } else if (mData[position].origin == 1) {
                //跳转淘宝
                TaoBaoHelper.goGoodsDetail(holder.itemView.context as Activity, mData[position].shareUrl)
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WishListViewHolder {
        mContext = parent.context
        val inflate =
            LayoutInflater.from(parent.context).inflate(R.layout.find_shop_wish_list_item, parent, false)
        val holder = WishListViewHolder(inflate)
        val tvCollection = inflate.findViewById<TextView?>(R.id.tvCollection)
        // Each holder registers its own observer. adapterPosition is read at delivery time and
        // bounds-checked against mData, so only the holder currently showing the goods whose id
        // equals the result data is marked, and recycled or detached holders are skipped.
        blogVM.favorite?.observe(wishListFragment) {
            val pos = holder.adapterPosition
            if (it != null && it.error == null && pos != RecyclerView.NO_POSITION && pos < mData.size){
                if (it.data != null && mData[pos].id.toString() == it.data){
                    mData[pos].isFavorite =true
                    tvCollection?.isSelected = mData[pos].isFavorite
                }
            }
        }
        // Mirrors the favorite observer but clears isFavorite.
        blogVM.deleteFavorite?.observe(wishListFragment) {
            val pos = holder.adapterPosition
            if (it != null && it.error == null && pos != RecyclerView.NO_POSITION && pos < mData.size){
                if (it.data != null && mData[pos].id.toString() == it.data){
                    mData[pos].isFavorite =false
                    tvCollection?.isSelected = mData[pos].isFavorite
                }
            }
        }
        return holder
    }

    /**
     * 去重
     */
    fun removeRepeatList(list: List<Goods>, isRefresh: Boolean) {
        val newList: MutableList<Goods> = ArrayList()
        if (isRefresh) {
            hash.clear()
        }
        for (goods in list) {
            if (hash.add(goods)) {
                newList.add(goods)
            }
        }
        if (isRefresh) {
            setData(newList)
        } else {
            addDataEnd(newList)
        }
    }

    fun addDataEnd(data: List<Goods>?) {
        // When the list is empty, data must be non-null, because it replaces the list through
        // setData.
        if (mData.isEmpty()) {
            setData(data!!.toMutableList())
        } else {
            // The identity check stops a list from being appended to itself. For example, with 10
            // items, adding 5 notifies inserts at positions 10 to 14.
            if (data != null && data.size > 0 && data !== mData) {
                val dataSize = mData.size
                mData.addAll(data)
                notifyItemRangeInserted(dataSize, data.size)
            }
        }
    }
}
