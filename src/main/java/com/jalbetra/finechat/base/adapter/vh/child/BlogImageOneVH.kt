/*
 * Binds a blog with a single image into a GroupAdapter child row. bind shows or hides the goods
 * tip and sizes the image view from the image's own width and height through singleImgSize. It
 * then loads the picture and sets a click handler that posts the blog on an event bus and opens
 * StartFragmentActivity with the chosen fragment class. The size limits in the companion object
 * are read from the screen once, when the class is first used.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.blankj.utilcode.util.ScreenUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.home.ui.PersionDynamicFragment

class BlogImageOneVH(itemView: View, val groupAdapter: GroupAdapter) :
    ChildVH(itemView) {

    /**
     * For example, on a 1080x2400 screen the max height is 1500 and the min height is 1000, and
     * both widths equal 1080.
     */
    companion object {
        // 单图 最大高度
        val KSingleImgMaxH: Int = (ScreenUtils.getScreenHeight() / 1.6).toInt()

        // 单图 最大宽度
        val KSingleImgMaxW: Int = ScreenUtils.getScreenWidth()

        // 单图 最小宽度
        val KSingleImgMinW: Int = ScreenUtils.getScreenWidth()

        // 单图 最小高度
        val KSingleImgMinH: Int = (ScreenUtils.getScreenHeight() / 2.4).toInt()
    }

    /**
     * Refreshed on every bind from the current screen width and used as the view width.
     */
    private var imageWidth = 0
    override fun bind(postion: Int, blog: Blog) {
        val imgs = blog.imgs
        // Returns before touching any view when there are no images, so the reused row keeps its
        // previous content.
        if (imgs.isNullOrEmpty()) {
            return
        }

        if (blog.goodsList.isNotNullAndEmpty()) {
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.tvTips).setOnClickListener {
                groupAdapter.showGoodsPopWindow(blog.author!!,blog.goodsList!!)
            }
        } else {
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.GONE
        }

        imageWidth = ScreenUtil.getScreenWidth(itemView.context)
        val imageParams = itemView.findViewById<ImageView>(R.id.blogImageOne)?.layoutParams

        // Only the height from singleImgSize is applied; the width always comes from imageWidth.
        val imageSize = singleImgSize(imgs.first().width, imgs.first().height)
        imageParams?.apply {
            this.width = imageWidth
            this.height = imageSize.get(1)
        }

        // Reassigning the params makes the view take the new size before the image loads.
        itemView.findViewById<ImageView>(R.id.blogImageOne)?.layoutParams = imageParams


        ImageLoadUtil.loadImage(ImageLoadUtil.aliBigUrl(imgs.first().url), itemView.findViewById<ImageView>(R.id.blogImageOne))

        itemView.findViewById<ImageView>(R.id.blogImageOne)?.setOnClickListener {
            // Acts only when Utils.isFastClick() returns true and the blog type isn't 13.
            if (Utils.isFastClick()&&  blog.blogType != 13) {
                LiveEventBus.get<Any>("EVENT_STICK_STATUS_BLOG_").post(blog)
                val cls: Class<*> = if (groupAdapter.personalPage) PersionDynamicFragment::class.java
                else DynamicListFragment::class.java

                var entity = BlogEntity(blog, null, null, groupAdapter.personalPage)
                var args = Bundle()
                args.putString(
                    "EXTRA_TITLE",
                    if (groupAdapter.personalPage) "帖子" else "发现"
                )
                args.putParcelable("PERSION_BLOG_ENTITY", entity)
                args.putSerializable("EXTRA_FRAGMENT_CLS", cls)
                // Holds a single preload URL, the same aliBigUrl form that bind loads into the
                // view.
                args.putStringArrayList(
                    "EXTRA_PRE_LOAD_IMAGE",
                    arrayListOf(ImageLoadUtil.aliBigUrl(blog.imgs!!.first().url))
                )

                StartFragmentActivity.startActivity(itemView.context, args)
            }

        }

    }


    /**
     * Returns the view size as an array of width and height.
     */
    private fun singleImgSize(width: Float, height: Float): Array<Int> {

        // 原图框计算
        var ratio: Float = 1.0f
        // A missing or nonpositive dimension leaves the ratio at 1, which falls inside the normal
        // range.
        if (width > 0 && height > 0) {
            ratio = width / height
        }
        var viewW = 0
        var viewH = 0
        // Ratios from about 0.667 to 3 keep the image's shape: full screen width, and height equal
        // to width divided by ratio. For example, a 1080-wide screen and a 1200x800 image (ratio
        // 1.5) give a height of 720.
        if (ratio <= 3 && ratio >= 1 / 1.5) {
            // 在一个范围内,正常绘制
            viewW = KSingleImgMaxW
            viewH = (viewW / ratio).toInt()

        } else {
            // 超出范围时使用最小高度
            viewH = KSingleImgMaxH
            // Whenever the max height is zero or more, as a real screen height gives, it is
            // replaced by the min height, or by 0 if that is nonpositive. For example, a 400x2000
            // image (ratio 0.2) on a 2400-high screen gets height 1000.
            if (viewH >= 0) {
                viewH = if (KSingleImgMinH <= 0) 0 else KSingleImgMinH
            }
            viewW = KSingleImgMaxW
        }
        return arrayOf(viewW, viewH)
    }


}
