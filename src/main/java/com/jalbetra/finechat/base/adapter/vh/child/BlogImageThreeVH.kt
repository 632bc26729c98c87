/*
 * Binds a blog item that shows three images and opens the blog's detail screen when any of them is
 * tapped. bind shows or hides the tvTips icon depending on whether the blog has goods, then loads
 * the first image at mid size and the other two at small size. It then gives each image the same
 * click handler. The handler posts the blog on a LiveEventBus channel and starts
 * StartFragmentActivity with a Bundle. The Bundle's fragment class and title follow
 * groupAdapter.personalPage, and it also carries the three image URLs under EXTRA_PRE_LOAD_IMAGE.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.home.ui.PersionDynamicFragment

class BlogImageThreeVH(itemView: View, val groupAdapter: GroupAdapter)
    : ChildVH(itemView) {
    override fun bind(postion: Int, blog: Blog) {
        // A blog with null or empty imgs leaves the views unbound; past this check, indices 0, 1
        // and 2 are read.
        if (blog.imgs.isNullOrEmpty()){
            return
        }
        // Visibility is set on both branches, so the icon reflects this blog rather than whatever
        // state the view held before.
        if (blog.goodsList.isNotNullAndEmpty()){
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.tvTips).setOnClickListener {
                // The listener uses the blog captured at bind time, with author and goodsList
                // forced non-null.
                groupAdapter.showGoodsPopWindow(blog.author!!,blog.goodsList!!)
            }
        }else{
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.GONE
        }
        // The first image uses aliMidUrl and the other two use aliSMUrl, the same URLs later sent
        // for preloading.
        ImageLoadUtil.loadImage(ImageLoadUtil.aliMidUrl(blog.imgs!![0].url),itemView.findViewById(R.id.blogAlbumImg31))
        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(blog.imgs!![1].url),itemView.findViewById(R.id.blogAlbumImg32))
        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(blog.imgs!![2].url),itemView.findViewById(R.id.blogAlbumImg33))

        // setOnClickListener replaces any earlier listener, so each image opens only the blog from
        // the latest bind.
        imageClick(itemView.findViewById(R.id.blogAlbumImg31),blog)
        imageClick(itemView.findViewById(R.id.blogAlbumImg32),blog)
        imageClick(itemView.findViewById(R.id.blogAlbumImg33),blog)
    }

    private fun imageClick(imageView: ImageView,blog: Blog){
        imageView.setOnClickListener {
            // The handler continues only when Utils.isFastClick() returns true and blogType is not
            // 13; otherwise the tap does nothing.
            if (!Utils.isFastClick() || blog.blogType == 13) {
                return@setOnClickListener
            }
            // The blog is posted on this channel before the new activity is started.
            LiveEventBus.get<Any>("EVENT_STICK_STATUS_BLOG_").post(blog)
            // personalPage chooses the fragment class and the title, and it is also stored in the
            // BlogEntity.
            val fragmentCls: Class<*> = if (groupAdapter.personalPage) PersionDynamicFragment::class.java
            else DynamicListFragment::class.java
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
            // The preload list keeps the view order: one mid-size URL followed by two small ones.
            if (blog.imgs.isNotNullAndEmpty()){
                bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE",
                        arrayListOf(
                                ImageLoadUtil.aliMidUrl(blog.imgs!!.first().url),
                                ImageLoadUtil.aliSMUrl(blog.imgs!![1].url),
                                ImageLoadUtil.aliSMUrl(blog.imgs!![2].url)
                        )
                )
            }
            StartFragmentActivity.startActivity(itemView.context, bundle)
        }
    }
}
