/*
 * Binds a blog with a four-image album into a GroupAdapter child row. bind shows or hides the
 * goods tip, loads one large and three small images, and shows a count badge for any extra images.
 * It then gives each of the four image views the same click handler. That handler posts the blog
 * on an event bus and opens StartFragmentActivity with a Bundle that names the fragment class to
 * show.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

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

class BlogImageFourVH(itemView: View, val groupAdapter: GroupAdapter) : ChildVH(itemView) {

    @SuppressLint("SetTextI18n")
    override fun bind(postion : Int, blog : Blog) {

        val imgs = blog.imgs
        // Returns before touching any view when there are no images, so the row keeps whatever it
        // showed for its previous blog.
        if (imgs.isNullOrEmpty()) {
            return
        }

        // Both branches set the visibility because the row view is reused. The click shows the
        // author's goods in the adapter's pop window.
        if (blog.goodsList.isNotNullAndEmpty()) {
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.tvTips).setOnClickListener {
                groupAdapter.showGoodsPopWindow(blog.author!!,blog.goodsList!!)
            }
        } else {
            itemView.findViewById<ImageView>(R.id.tvTips).visibility = View.GONE
        }

        // The first slot gets the aliBigUrl form of the URL and the other three get the aliSMUrl
        // form. Indexes 0 to 3 are read directly.
        ImageLoadUtil.loadImage(ImageLoadUtil.aliBigUrl(imgs[0].url), itemView.findViewById<ImageView>(R.id.blogAlbumImg41))
        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(imgs[1].url), itemView.findViewById<ImageView>(R.id.blogAlbumImg42))
        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(imgs[2].url), itemView.findViewById<ImageView>(R.id.blogAlbumImg43))
        ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(imgs[3].url), itemView.findViewById<ImageView>(R.id.blogAlbumImg44))

        // Counts the images beyond the four shown. For example, 7 images give 3 and the badge
        // reads 3+; with exactly 4 images the badge is hidden.
        val count = imgs.size - 4

        if (count > 0) {
            itemView.findViewById<TextView>(R.id.blogAlbumNums)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.blogAlbumNums)?.text = "${count}+"
        } else {
            itemView.findViewById<TextView>(R.id.blogAlbumNums)?.visibility = View.GONE
        }

        // All four slots share one handler built from the same blog, so tapping any of them opens
        // the same page.
        itemView.findViewById<ImageView>(R.id.blogAlbumImg41).imageClick(blog)
        itemView.findViewById<ImageView>(R.id.blogAlbumImg42).imageClick(blog)
        itemView.findViewById<ImageView>(R.id.blogAlbumImg43).imageClick(blog)
        itemView.findViewById<ImageView>(R.id.blogAlbumImg44).imageClick(blog)
    }



    private fun ImageView.imageClick(blog :Blog){
        this.setOnClickListener {
            // Acts only when Utils.isFastClick() returns true and the blog type isn't 13;
            // otherwise the tap does nothing.
            if (Utils.isFastClick() &&  blog.blogType != 13) {

                // The blog is posted on this bus channel before the activity starts.
                LiveEventBus.get<Any>("EVENT_STICK_STATUS_BLOG_").post(blog)
                // personalPage decides both the fragment class and the title passed in the Bundle.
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
                // The preload list matches the URL forms used in bind: the big form for the first
                // image and the small form for the next three.
                if (blog.imgs.isNotNullAndEmpty()){
                    args.putStringArrayList(
                        "EXTRA_PRE_LOAD_IMAGE",
                        arrayListOf(
                            ImageLoadUtil.aliBigUrl(blog.imgs!!.first().url),
                            ImageLoadUtil.aliSMUrl(blog.imgs!![1].url),
                            ImageLoadUtil.aliSMUrl(blog.imgs!![2].url),
                            ImageLoadUtil.aliSMUrl(blog.imgs!![3].url)
                        )
                    )
                }

                StartFragmentActivity.startActivity(itemView.context, args)
            }

        }

    }
}
