/*
 * Binds a blog item that shows two images side by side and opens the blog's detail screen when
 * either image is tapped. bind shows or hides the tvTips icon depending on whether the blog has
 * goods, then sizes both image views. Each view is half the screen width, and its height comes
 * from a dimension resource. Both images load at mid size. The click handler posts the blog on a
 * LiveEventBus channel and starts StartFragmentActivity with a Bundle. That Bundle's fragment
 * class and title follow groupAdapter.personalPage, and it carries both image URLs for preloading.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.getDimensionPixelSize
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

class BlogImageTwoVH(itemView: View, val groupAdapter: GroupAdapter)
    : ChildVH(itemView) {
    override fun bind(postion: Int, blog: Blog) {
        // A blog with null or empty imgs leaves the views unbound; past this check, indices 0 and
        // 1 are read.
        if (blog.imgs.isNullOrEmpty()){
            return
        }

        // Visibility is set on both branches, so the icon matches this blog and not the view's
        // earlier state.
        if (blog.goodsList.isNotNullAndEmpty()){
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.tvTips).setOnClickListener {
                groupAdapter.showGoodsPopWindow(blog.author!!,blog.goodsList!!)
            }
        }else{
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.GONE
        }

        // The height is fixed by the img2_height dimension and does not depend on the image
        // content.
        val imgHeight = itemView.context.getDimensionPixelSize(R.dimen.img2_height)

        val firstImage = itemView.findViewById<ImageView>(R.id.blogAlbumImg1)
        // One LayoutParams object is taken from the first image, edited, and then assigned to both
        // views.
        val layoutParams = firstImage?.layoutParams

        // Each image takes half of the screen width
        layoutParams?.width = ScreenUtil.getScreenWidth(itemView.context) / 2
        // For example, a 1080 px wide screen gives each image 540 px of width at the fixed height.
        layoutParams?.height = imgHeight

        // Both image views now hold the same LayoutParams instance.
        itemView.findViewById<ImageView>(R.id.blogAlbumImg1)?.layoutParams = layoutParams
        itemView.findViewById<ImageView>(R.id.blogAlbumImg2)?.layoutParams = layoutParams

        ImageLoadUtil.loadImage(ImageLoadUtil.aliMidUrl(blog.imgs!![0].url),itemView.findViewById(R.id.blogAlbumImg1))
        // Unlike the three-image layout, both images use aliMidUrl.
        ImageLoadUtil.loadImage(ImageLoadUtil.aliMidUrl(blog.imgs!![1].url),itemView.findViewById(R.id.blogAlbumImg2))
        imageClick(itemView.findViewById(R.id.blogAlbumImg1),blog)
        imageClick(itemView.findViewById(R.id.blogAlbumImg2),blog)
    }

    private fun imageClick(imageView: ImageView,blog: Blog){
        imageView.setOnClickListener {
            // The handler continues only when Utils.isFastClick() returns true and blogType is not
            // 13.
            if (!Utils.isFastClick() || blog.blogType == 13) {
                return@setOnClickListener
            }
            LiveEventBus.get<Any>("EVENT_STICK_STATUS_BLOG_").post(blog)
            val fragmentCls: Class<*> = if (groupAdapter.personalPage) PersionDynamicFragment::class.java
            else DynamicListFragment::class.java
            // personalPage picks the fragment class and the title, and it is also passed into
            // BlogEntity.
            val blogEntity = BlogEntity(blog, null, null, groupAdapter.personalPage)
            val bundle = Bundle()
            bundle.putString(
                "EXTRA_TITLE",
                if (groupAdapter.personalPage) "帖子" else "发现"
            )
            bundle.putParcelable(
                "PERSION_BLOG_ENTITY",
                blogEntity
            )
            bundle.putSerializable(
                "EXTRA_FRAGMENT_CLS",
                fragmentCls
            )
            // The preload list repeats the two mid-size URLs in the same order as the views.
            if (blog.imgs.isNotNullAndEmpty()){
                bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE",
                        arrayListOf(
                                ImageLoadUtil.aliMidUrl(blog.imgs!!.first().url),
                                ImageLoadUtil.aliMidUrl(blog.imgs!![1].url)
                        )
                )
            }
            StartFragmentActivity.startActivity(itemView.context, bundle)
        }
    }
}
