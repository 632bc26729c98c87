/*
 * Backs a RecyclerView feed of blog posts, shown as cover images with the author's avatar and
 * city, through the TitanAdapter base class and its data list. New pages come in through
 * removeRepeatList, which uses the hash set to drop posts already shown before appending to data
 * or replacing it. Binding picks a cover URL with getImage, opens VideoListActivity at the tapped
 * position, and opens the author's UserCenterActivity from the avatar. removeBlogById takes a
 * single post out and notifies only that one row.
 */
package com.jalbetra.finechat.video.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.loadImageCircle
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.jalbetra.finechat.video.VideoListActivity
import com.youzan.titan.TitanAdapter

class FeedVideoAdapter : TitanAdapter<Blog>() {


    /**
     * Holds every post accepted since the last refresh; duplicates are judged by Blog's own
     * equals/hashCode.
     */
    private val hash by lazy { HashSet<Blog>() }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PhotoWallAbreastViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.feed_video_list_item, null)
        )
    }


    override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
        val element = data[position]

        // The else branch matters because holders are recycled: without it a post with no cover
        // would keep the previous item's image and click target.
        getImage(element)?.let {
            val imgUrl = ImageLoadUtil.aliMidUrl(it)

            ImageLoadUtil.loadImage(imgUrl, holder.itemView.findViewById(R.id.imageView))
            holder.itemView.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                if (Utils.isFastClick())
                    // The position captured at bind time is passed on, so it must match the index
                    // of this post in the list VideoListActivity works with.
                    VideoListActivity.start(holder.itemView.context, position)
            }

        } ?: run {
            holder.itemView.findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
            holder.itemView.findViewById<ImageView>(R.id.imageView).setOnClickListener(null)
        }

        // Avatar, city and click listener are reset on every bind, so a recycled row never shows
        // the previous author.
        holder.itemView.findViewById<ImageView>(R.id.ivAvatar).loadImageCircle(element.author?.smallAvatar)
        val city = element.author?.city?.cityname
        holder.itemView.findViewById<TextView>(R.id.tvDis)?.text = city
        holder.itemView.findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            UserCenterActivity.startActivity(
                holder.itemView.context,
                element.author,
                element.author?.userType
            )

        }
    }


    /**
     * Cover priority: first of imgs, then goods.pic, then video.coverUrl, then img. With null, the
     * cover image and its click listener are cleared.
     */
    private fun getImage(element: Blog): String? {
        return if (element.imgs.isNotNullAndEmpty()) {
            element.imgs!!.first().url
        } else if (element.goods != null) {
            element.goods!!.pic
        } else if (element.video != null) {
            element.video!!.coverUrl
        } else {
            element.img
        }
    }

    private fun bindView(imageView: ImageView, element: Blog) {

    }


    /**
     * Ids follow the position, not the post, so removing a row shifts the id of every row after
     * it.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Example: hash holds A and B and list is [B, C, C]; without refresh only C survives and is
     * appended. With refresh the hash is cleared first, so [B, C] replaces data.
     */
    fun removeRepeatList(list: List<Blog>, isRefresh: Boolean) {
        val newDatas: MutableList<Blog> = ArrayList()
        if (isRefresh) hash.clear()
        for (info in list) {
            if (hash.add(info)) {
                newDatas.add(info)
            }
        }
        if (!isRefresh && data != null) {
            data!!.addAll(newDatas)
        } else {
            data = newDatas
        }
        //去重后刷新数据
        notifyDataSetChanged()
    }

    inner class PhotoWallAbreastViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    fun removeBlogById(bid: Long) {
        var removeIndex = -1
        /**
         * The lambda is used only for its side effect; all items are visited, so with repeated ids
         * the last match is removed.
         */
        data.filterIndexed { i, blog ->
            if (blog.id == bid)
                removeIndex = i

            true
        }
        if (removeIndex != -1) {
            data.removeAt(removeIndex)
            notifyItemRangeRemoved(removeIndex, 1)
        }
    }
}
