/*
 * Binds a collapsed goods summary: a count line, up to three circular thumbnails of the blog's
 * goods, and a click on the whole row that opens the adapter's goods pop window. Thumbnails are
 * rebuilt on every bind, so a recycled holder does not keep a previous blog's images.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.find.model.Blog

class BlogGoodsFoldVH(itemView: View, val groupAdapter: GroupAdapter) : ChildVH(itemView) {

    private lateinit var mContext: Context

    override fun bind(postion: Int, blog: Blog) {
        mContext = itemView.context

        // A null goodsList shows a count of 0.
        itemView.findViewById<TextView>(R.id.goodsCount).text =
            itemView.context.getString(R.string.blog_goods_in_image, blog.goodsList?.size ?: 0)

        // Clearing first is needed because each bind appends new ImageViews, and without it reused
        // rows would pile up thumbnails.
        itemView.findViewById<LinearLayout>(R.id.goodsImgs).removeAllViews()
        blog.goodsList?.forEachIndexed { index, goods ->
            if (index < 3) {
                val img = ImageView(itemView.context)
                val imgSize = ScreenUtil.dp2px(40F)
                img.layoutParams = LinearLayout.LayoutParams(imgSize, imgSize).apply {
                    marginStart = ScreenUtil.dp2px(10f)
                }
                itemView.findViewById<LinearLayout>(R.id.goodsImgs).addView(img)
                ImageLoadUtil.loadImageCircle(
                    ImageLoadUtil.aliMidUrl(goods.pic),
                    img, ScreenUtil.dp2px(20F), 0, 1000
                )
            }
        }

        itemView.setOnClickListener {
            // The listener is set on every bind but does nothing unless there is an author and a
            // non-empty goods list.
            if (blog.author != null && blog.goodsList.isNotNullAndEmpty()) {
                groupAdapter.showGoodsPopWindow(blog.author!!, blog.goodsList!!)
            }
        }
    }
}
