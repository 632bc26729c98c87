/*
 * Binds a blog's goods into a horizontal list inside one child row, showing each item's image,
 * title and price. A tap opens the item through TaoBaoHelper when origin is 1, or through the
 * Kepler web view service when origin is 2. The Kepler call reports back through mOpenAppAction.
 * That callback clears the stored task and, for certain status codes, opens the returned string as
 * a URI. bind must run first, because it sets mContext, which both the click handler and the
 * callback rely on.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.login.KeplerApiManager
import com.kepler.jd.sdk.bean.KelperTask
import com.kepler.jd.sdk.bean.KeplerAttachParameter
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.AmountUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.taobao.TaoBaoHelper
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.mine.model.Goods
import com.youzan.titan.QuickAdapter
import com.youzan.titan.TitanRecyclerView
import com.youzan.titan.holder.AutoViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * @名称 动态商品列表VH
 */
class BlogGoodsVH(itemView: View) :ChildVH(itemView){
    /**
     * Reassigned on every bind from itemView's context. It is cast to Activity for origin 1 and
     * used to start the view intent in the status callback.
     */
    private var mContext:Context?=null
    /**
     * Holds the task returned by the latest Kepler open call. The status callback clears it for
     * any status other than 1.
     */
    private var mKelperTask:KelperTask?=null
    /**
     * A single attach parameter object shared by every Kepler open from this holder.
     */
    private val mKeplerAttachParameter = KeplerAttachParameter()
    override fun bind(postion: Int, blog:Blog) {
        with(itemView){
            mContext = context
            val trvGoodsListOrSingle = findViewById(R.id.trvGoodsListOrSingle) as TitanRecyclerView?
               trvGoodsListOrSingle?.apply {
                   layoutManager = LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL,false)
                   // A new adapter over blog.goodsList replaces the previous one on each bind, so
                   // recycled rows show the current blog's goods.
                   adapter = object :QuickAdapter<Goods>(R.layout.optimal_list_dynamic_item,blog.goodsList){
                       override fun bindView(holder: AutoViewHolder?, position: Int, model: Goods?) {
                           super.bindView(holder, position, model)
                           val ivCommodityImages = holder?.get(R.id.ivCommodityImages) as ImageView?
                           val tvCommodityDesc = holder?.get(R.id.tvCommodityDesc) as TextView?
                           val tvCommodityPrice = holder?.get(R.id.tvCommodityPrice) as TextView?
                           val rlOptimalInfo = holder?.get(R.id.rlOptimalInfo) as RelativeLayout?
                           var layoutParams = rlOptimalInfo?.layoutParams
                           // With more than one item the card is narrowed so the next card peeks
                           // in. For example, a 1080-pixel-wide screen gives 1080 / 1.2 = 900
                           // pixels. With a single item the width from the layout stays.
                           if(blog.goodsList!!.size>1 &&
                                   null!= layoutParams){/*如果商品大于1,2动态列表显示,宽度调整.*/
                               layoutParams.width =(ScreenUtil.getScreenWidth(this@apply
                                       .context)/1.2).toInt()
                           }
                           // Reassigning the params makes the view request a new layout with the
                           // adjusted width.
                           rlOptimalInfo?.setLayoutParams(layoutParams)
                           ImageLoadUtil.loadImageRound(ImageLoadUtil.aliMidUrl(model!!.pic),
                                   ivCommodityImages,
                                   20)
                           tvCommodityDesc?.setText(model.title)
                           // A null or zero price shows the tap prompt instead of an amount.
                           if (null != model.price && 0 != model.price) {
                               tvCommodityPrice?.setText("¥  " + AmountUtils.changeF2Y(model.price!!))
                           } else {
                               tvCommodityPrice?.setText("点击查看价格")
                           }
                           rlOptimalInfo?.setOnClickListener {
                               // Any origin other than 1 or 2 makes the tap do nothing.
                               when (model.origin) {
                                   1 -> TaoBaoHelper.goGoodsDetail((mContext as Activity),
                                           model.shareUrl)
                                   2 -> {
                                        mKelperTask = KeplerApiManager.getWebViewService()
                                            .openAppWebViewPage(this@apply.context,
                                            model.shareUrl, mKeplerAttachParameter,
                                            mOpenAppAction)
                                   }
                               }
                           }
                       }
                   }
               }
        }

    }
    val mOpenAppAction: OpenAppAction = object: OpenAppAction{
        override fun onStatus(p0: Int, p1: String?) {
            // The task is cleared on a background dispatcher, and the intent work is then posted
            // to Main so startActivity runs on the UI thread.
            GlobalScope.launch(Dispatchers.Default) {
                if (p0 != 1) {
                    mKelperTask  = null
                }
                GlobalScope.launch(Dispatchers.Main) {
                    when (p0) {
                        -0x44C,2,3,4-> {
                            val uri = Uri.parse(p1)
                            val intent = Intent(Intent.ACTION_VIEW,uri)
                            mContext?.startActivity(intent)
                        }
                    }
                }
            }
        }
    }
}
