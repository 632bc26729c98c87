/*
 * Shows Goods items in a grid row with an image, title, price and a favorite toggle, and sends
 * taps either to a blog detail screen or to an outside goods page. The init block observes
 * blogVM's favorite and deleteFavorite results. Toggle clicks call blogVM, and the answers come
 * back through those observers, which find the row by the item-view tag that bindView sets.
 * Content taps pick their target from the account uid prefix and model.origin. mKelperTask is
 * shared between the click that starts a Kepler page and the status callback that clears it.
 */
package com.jalbetra.finechat.blog.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.user.ui.BlogDetailFragment
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GoodsGridAdapter(val blogVM: BlogVM, val activity: FragmentActivity
                       , val recyclerView: TitanRecyclerView, val showCollect : Boolean = true) :
    QuickAdapter<Goods>(R.layout.find_shop_wish_list_item, mutableListOf<Goods>()) {

    /**
     * Holds the task returned by openAppWebViewPage; mOpenAppAction sets it back to null for every
     * status except 1.
     */
    private var mKelperTask: KelperTask? = null
    /**
     * Built on first use, then reused for every Kepler page this adapter opens.
     */
    private  val mKeplerAttachParameter : KeplerAttachParameter by lazy { KeplerAttachParameter() }
    /**
     * Set through setUser; the click handler checks it before the current FCAccount account.
     */
    private var account: User? = null
    fun setUser(user : User) {
        this.account = user
    }
    init {
        blogVM.favorite.observe(activity, object : Observer<LiveResult<String?>> {
            override fun onChanged(result: LiveResult<String?>?) {
                // The block runs only when error is null and data is non-null; data carries the
                // goods id as a decimal string, which toInt parses.
                result?.error ?: result?.data?.run {
                    var goodsId = this!!.toInt()
                    // This searches the adapter's item list (data), not the result payload.
                    val goods = data.find { it.id == goodsId }
                    goods?.apply {
                        isFavorite = true
                        // Only a row that is currently attached is found by its tag, so the change
                        // is seen at once only there; other rows pick up isFavorite at their next
                        // bindView.
                        val view = recyclerView.findViewWithTag<View>(goodsId)
                        view?.run {
                            val tvCollection = view.findViewById<TextView>(R.id.tvCollection)
                            tvCollection?.apply {
                                isSelected = goods.isFavorite
                            }
                        }

                    }


                }

            }
        })
        blogVM.deleteFavorite.observe(activity, object : Observer<LiveResult<String?>> {
            override fun onChanged(result: LiveResult<String?>?) {
                // Mirrors the favorite observer but clears isFavorite, so a toggle click always
                // reaches one of the two paths.
                result?.error ?: result?.data?.run {
                     var goodsId = this!!.toInt()
                    val goods = data.find { it.id == this.toInt() }
                    goods?.apply {
                        isFavorite = false
                        val view = recyclerView.findViewWithTag<View>(goodsId)
                        view?.run {
                            val tvCollection = view.findViewById<TextView>(R.id.tvCollection)
                            tvCollection?.apply {
                                isSelected = goods.isFavorite
                            }
                        }
                    }
                }
            }
        })

    }
    override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
        super.bindView(holder, position, model)
        val contentLayout = holder?.get<ConstraintLayout>(R.id.content_layout)
        // The tag is the boxed Int id, which the favorite observers match with findViewWithTag.
        holder?.itemView?.tag = model?.id
        val ivHead = holder?.get<ImageView>(R.id.ivHead)
        val tvGoodsTitle = holder?.get<TextView>(R.id.tvGoodsTitle)
        val tvGoodsDesc = holder?.get<TextView>(R.id.tvGoodsDesc)
        val tvCollection = holder?.get<TextView>(R.id.tvCollection)
        model?.run {
            ImageLoadUtil.loadImageCircle(ImageLoadUtil.aliSMUrl(pic), ivHead
                , ScreenUtil.dp2px(20f), 0, 1000)
            tvGoodsTitle?.setText(
                title
            )
            // A null or zero price shows the fixed prompt text below instead of an amount; other
            // values go through AmountUtils.changeF2Y with the "¥" prefix.
            if (model.price != null && model.price != 0) {
                tvGoodsDesc?.let {
                    it.setText(
                        "¥  " + AmountUtils.changeF2Y(model.price!!)
                    )
                }
            } else {
                tvGoodsDesc?.let {
                    it.setText(
                        "点击查看价格"
                    )
                }
            }

            if(showCollect) {
                tvCollection?.visibility = View.VISIBLE
                tvCollection?.isSelected = model.isFavorite
                // The click picks a request by the model's current isFavorite, but the flag only
                // changes when blogVM posts a result. Two quick taps can therefore send the same
                // request twice.
                tvCollection?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if(model.isFavorite) {
                            blogVM?.deleteFavoriteShop(FCAccount.mInstance.uid!!, model.id.toString())
                        } else {
                            blogVM?.favoriteShopWish(FCAccount.mInstance.uid!!, model.id.toString())
                        }
                    }
                })
            } else {
                tvCollection?.visibility = View.GONE
            }


            contentLayout?.setOnClickListener {
                holder!!.itemView.run {
                    context ?: return@run
                    // Accounts whose uid starts with "1000000" open the goods page; others open the blog detail
                    run{

                        if(account != null && account!!.uid?.startsWith("1000000")!!)
                            return@run
                        if(FCAccount.mInstance.curAccount != null && FCAccount.mInstance.curAccount!!.uid!!.startsWith("1000000"))
                            return@run
                        CommonFragmentActivity.startActivity(activity, "详情", BlogDetailFragment::class.java, Bundle(), model.blogId, position, null)
                        return@setOnClickListener
                    }
                    // Origin 1 goes through TaoBaoHelper and origin 2 through the Kepler web view;
                    // any other origin does nothing once the inner block has fallen through.
                    if (model.origin == 1) {
                        TaoBaoHelper.goGoodsDetail(context as Activity, model.shareUrl)
                    } else if(model.origin == 2) {
                        mKelperTask = KeplerApiManager.getWebViewService().openAppWebViewPage(context, model.shareUrl, mKeplerAttachParameter, mOpenAppAction)

                    }

                }
            }
        }
    }

    /**
     * The listener passed to openAppWebViewPage; it is read only at click time, so being declared
     * after the init block causes no ordering problem.
     */
    val mOpenAppAction = object : OpenAppAction {
        override fun onStatus(status: Int, url: String) {
            // The task field is cleared on Default, and activity launches are posted to Main.
            GlobalScope.launch(Dispatchers.Default) {
                if (1 != status) {
                    mKelperTask = null
                }
                GlobalScope.launch(Dispatchers.Main) {
                    // Statuses -1100, 2, 3 and 4 all hand the url to an ACTION_VIEW intent. Every
                    // other status, including 1, starts nothing.
                    when (status) {
                        -1100 -> {
                            val action = Intent(Intent.ACTION_VIEW)
                            val weblink = url!!
                            val content_url = Uri.parse(weblink)
                            action.data = content_url
                            activity.startActivity(action)
                        }

                        2, 3, 4 -> {
                            val action1 = Intent(Intent.ACTION_VIEW)
                            val weblink1 = url!!
                            val content_url1 = Uri.parse(weblink1)
                            action1.data = content_url1
                            activity.startActivity(action1)
                        }
                    }
                }
            }
        }
    }

}
