/*
 * Shows a grid of blogs, each as one cover image with its author's round avatar and a distance or
 * city line. showItemView binds each position: getImage picks the cover URL, tapping the avatar
 * opens that author's user center, and tapping the cover opens a fragment screen with the blog and
 * its image list. removeRepeatList loads pages through a HashSet kept between calls, so a blog
 * already shown is dropped from later pages until a refresh clears the set. removeBlogById takes
 * one blog out by id.
 */
package com.jalbetra.finechat.home.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.youzan.titan.TitanAdapter

/**
 * Description:---- 用户相册墙显示
 */
class WorldPhotoAdapterV2 : TitanAdapter<Blog>() {
    /**
     * Kept across removeRepeatList calls. Duplicates are judged by Blog's equals and hashCode.
     */
    private val hash: HashSet<Blog> by lazy { HashSet<Blog>() }
    /**
     * Ids are positions, so an item's id changes when an earlier item is removed.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val iv = LayoutInflater.from(parent.context).inflate(R.layout.local_photo_item, null)
        return PhotoWallAbreastViewHolder(iv)
    }

    override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
        val blog = data[position]
        bindView(holder.itemView.findViewById(R.id.imageView), blog)
        holder.itemView.findViewById<ImageView>(R.id.ivAvatar).loadImageCircle(blog.author?.smallAvatar)
        val sex=blog.author?.city?.cityname
        // A blog without an author has no distance.
        val dis=blog.author?.disStr
        // Only an empty string falls back to the city name. A null distance is set as the text
        // unchanged.
        if("" == dis){
            holder.itemView.findViewById<TextView>(R.id.tvDis)?.text = sex
        }else{
            holder.itemView.findViewById<TextView>(R.id.tvDis)?.text = dis
        }

        // Set again on every bind so the listener captures the blog at this position rather than
        // one from a recycled view.
        holder.itemView.findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            UserCenterActivity.startActivity(holder.itemView.context, blog.author,blog.author?.userType)
        }
    }

    private fun bindView(imageVIew: ImageView, model: Blog) {
        val imageUrl = getImage(model)
        // With no URL, the image and the click handler are cleared.
        imageUrl?.let {
            ImageLoadUtil.loadImage(ImageLoadUtil.aliMidUrl(it), imageVIew)
            clickListener(imageVIew, model)
        } ?: run {
            GlideApp.with(imageVIew).clear(imageVIew)
            imageVIew.setOnClickListener(null)
        }
    }

    /**
     * 设置该元素的右上角看图标(多张图片或者是小视频)
     */
    private fun setBindView(model: Blog, ivUserAlbumRightTop: ImageView) {
        // Branch order sets priority: a blog with two images and a video shows the multi-image
        // icon. A single image matches no branch and falls through to the later checks.
        when {
            model.imgs.isNotNullAndEmpty() && model.imgs!!.size > 1 -> {
                ivUserAlbumRightTop.setImageResource(R.mipmap.ic_user_album_multi)
            }
            model.video != null -> {
                ivUserAlbumRightTop.setImageResource(R.mipmap.ic_user_album_video)
            }
            model.goods != null -> {
                ivUserAlbumRightTop.setImageResource(R.drawable.blog_ablum_center)
            }
            else -> {
                ivUserAlbumRightTop.setImageBitmap(null)
            }
        }
    }

    private fun getImage(blog: Blog): String? {
        // Priority is first image, then goods picture, then video cover, then img. For example, a
        // blog with one image and a goods entry shows the image URL.
        return when {
            blog.imgs.isNotNullAndEmpty() -> {
                blog.imgs!!.first().url
            }
            blog.goods != null -> {//说说带商品只显示一张图
                blog.goods!!.pic
            }
            blog.video != null -> {
                blog.video?.coverUrl
            }
            else -> {
                blog.img
            }
        }
    }

    /**
     *item 点击事件
     */
    private fun clickListener(imageView: ImageView, blog: Blog) {
        imageView.setOnClickListener {
            // The screen is launched only when Utils.isFastClick() returns true.
            if (Utils.isFastClick()) {
                val bundle = Bundle()
                val entity = BlogEntity(blog, null, null, false)
                bundle.putString("EXTRA_TITLE", "发现")
                bundle.putParcelable("PERSION_BLOG_ENTITY", entity)
                bundle.putSerializable("EXTRA_FRAGMENT_CLS", DynamicListFragment::class.java)
                // A preload list is added only for blogs with images. The URLs go through
                // aliMidUrl, the same as the cover.
                if (blog.imgs.isNotNullAndEmpty()) {
                    val preUrl = ArrayList<String>()
                    blog.imgs!!.forEach {
                        preUrl.add(ImageLoadUtil.aliMidUrl(it.url))
                    }
                    bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE", preUrl)
                }
                StartFragmentActivity.startActivity(imageView.context,bundle)
            }
        }
    }

    /**
     * 去重复
     */
    fun removeRepeatList(list: List<Blog>, isRefresh: Boolean) {
        val mllist = ArrayList<Blog>()
        // Clearing first keeps a refreshed first page from being filtered against blogs seen
        // before the refresh.
        if (isRefresh) {
            hash.clear()
        }
        list.forEach {
            if (hash.add(it)) {
                mllist.add(it)
            }
        }
        // When loading more, only unseen blogs are appended. For example, page one [A, B] then
        // page two [B, C] appends only C. A refresh, or a null list, replaces the data.
        if (!isRefresh && data != null) {
            data.addAll(mllist)
        } else {
            data = mllist
        }
        // Redraws the whole list, since the changed range is not tracked.
        notifyDataSetChanged()
    }


    inner class PhotoWallAbreastViewHolder(iv: View) : RecyclerView.ViewHolder(iv)


    /**
     * 按 id 移除动态
     */
    fun removeBlogById(bid:Long){
        var index=-1
        /**
         * Scans the whole list and keeps the last matching index, so a repeated id removes only
         * its last copy.
         */
        data.forEachIndexed { i, blog ->
            if(blog.id == bid) {
                index = i
            }
        }
        if(index !=-1){
            data.removeAt(index)
            // Items after the removed one shift down one position.
            notifyItemRangeRemoved(index, 1)
        }

    }

}
