/*
 * Shows a user's blog posts as a grid of square thumbnails and opens a detail screen for the
 * tapped post. Rows live in mData; showItemView passes the whole list and the position to
 * AlbumHolder.setContent, which picks the cover image and corner badge and sets the click. New
 * pages come in through removeRepeatList, which drops blogs already seen and then either replaces
 * the data on refresh or appends through addDataEnd.
 */
package com.jalbetra.finechat.base.adapter

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.user.ui.PersonalPhotoAlbum
import com.youzan.titan.TitanAdapter

/**
 * 用户相册的适配器
 */
class UserAlbumAdapter : TitanAdapter<Blog>() {

    /**
     * Blogs accepted since the last refresh, compared by Blog equality; removeRepeatList clears it
     * on refresh and adds to it on every call.
     */
    private val blogHashset: HashSet<Blog> by lazy { HashSet<Blog>() }

    init {
        // Starts with an empty list so that the contains check in removeRepeatList and the clear
        // in setData work before any data arrives.
        mData = ArrayList()
    }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View.inflate(parent.context, R.layout.list_item_user_album, null)
        return AlbumHolder(view)
    }

    override fun showItemView(holder: RecyclerView.ViewHolder?, position: Int) {
        holder as AlbumHolder
        holder.setContent(getData(), position)
    }

    override fun getAdapterItemId(position: Int): Long {
        // The row's id is the blog's own id, so the same blog keeps the same id wherever it sits
        // in the list.
        return getData()[position].id
    }

    class AlbumHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Three columns across the screen: on a 1080 px wide screen each cell is 360 px wide.
         */
        private var width: Int = ScreenUtil.getScreenWidth(itemView.context) / 3
        /**
         * Multiplying by 4 and dividing by 4 gives the width back, so each cell is square, 360 by
         * 360 in that example.
         */
        private var height: Int = width * 4 / 4
        private var ivUserAlbum: ImageView? = itemView.findViewById(R.id.ivUserAlbum)
        private var ivUserAlbumRightTop: ImageView? = itemView.findViewById(R.id.ivUserAlbumRightTop)

        fun setContent(blogList: List<Blog>, position: Int) {
            val blog = blogList[position]
            val ivRightTop = ivUserAlbumRightTop
            val layoutParams = ivUserAlbum?.layoutParams as ViewGroup.LayoutParams
            layoutParams.width = width
            layoutParams.height = height
            // Only blogs with two or more images reach this branch; a blog with one image falls
            // through to the video, goods or plain checks below.
            if (blog.imgs.isNotNullAndEmpty() && blog.imgs!!.size > 1) {
                val imageUrl = ImageLoadUtil.aliSMUrl(blog.imgs!![0].url)
                ImageLoadUtil.loadImage(imageUrl, ivUserAlbum)

                if (blog.goods != null) {
                    ivRightTop?.setImageResource(R.drawable.blog_ablum_center)
                } else {
                    ivRightTop?.setImageResource(R.mipmap.ic_user_album_multi)
                }

            } else if (blog.video != null) {
                val imageUrl = ImageLoadUtil.aliSMUrl(blog.video!!.coverUrl)
                ImageLoadUtil.loadImage(imageUrl, ivUserAlbum)

                if (blog.goods != null) {
                    ivRightTop?.setImageResource(R.drawable.blog_ablum_center)
                } else {
                    ivRightTop?.setImageResource(R.mipmap.ic_user_album_video)
                }

            } else if (blog.goods != null) {
                val imgUrl = if (blog.imgs.isNotNullAndEmpty()) {
                    blog.imgs!![0].url
                } else {
                    blog.goods!!.pic
                }
                val imageUrl = ImageLoadUtil.aliSMUrl(imgUrl)
                ImageLoadUtil.loadImage(imageUrl, ivUserAlbum)
                ivRightTop?.setImageResource(R.drawable.blog_ablum_center)

            } else {
                if (blog.imgs.isNotNullAndEmpty()) {
                    ImageLoadUtil.loadImage(ImageLoadUtil.aliSMUrl(blog.imgs!![0].url), ivUserAlbum)
                }
                ivRightTop?.setImageBitmap(null)
            }

            ivUserAlbum?.setOnClickListener {
                if (Utils.isFastClick()) {
                    // The copy holds every blog in the adapter, so the position passed below
                    // indexes into this copied list.
                    val blogs = ArrayList<Blog>()
                    blogs.addAll(blogList)

                    val bundle = Bundle()
                    bundle.putString("EXTRA_TITLE", "帖子")
                    bundle.putSerializable("EXTRA_FRAGMENT_CLS", PersonalPhotoAlbum::class.java)
                    bundle.putParcelable("EXTRA_ACCOUNT", blog.author)
                    bundle.putLong("EXTRA_BLOG_ID", blog.id)
                    bundle.putInt("EXTRA_BLOG_INDEX", position)
                    bundle.putParcelableArrayList("EXTRAS_BLOG_DATAS", blogs)

                    // Preload URLs go through the same aliSMUrl conversion as the thumbnail.
                    if (blog.imgs.isNotNullAndEmpty()) {
                        val imageUrls = ArrayList<String>()
                        blog.imgs?.forEach {
                            imageUrls.add(ImageLoadUtil.aliSMUrl(it.url))
                        }
                        bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE", imageUrls)
                    }
                    StartFragmentActivity.startActivity(itemView.context, bundle)
                }
            }
        }
    }

    fun removeRepeatList(list: List<Blog>?, isRefresh: Boolean) {
        if (isRefresh) {
            blogHashset.clear()
        }

        val listNewBlog = ArrayList<Blog>()
        list?.forEach {
            // A blog is kept if it is new to the set or not yet in mData.
            if (blogHashset.add(it) || !mData.contains(it)) {
                listNewBlog.add(it)
            }
        }
        if (isRefresh) {
            // On refresh the filtered page replaces every existing row.
            setData(listNewBlog)
            notifyDataSetChanged()
        } else {
            addDataEnd(listNewBlog)
        }
    }

    override fun addDataEnd(data: MutableList<Blog>) {
        if (mData == null) {
            setData(data)
        } else if (data.size > 0 && data !== mData) {
            val startPos = mData.size
            mData.addAll(data)
            filterData(mData)
            // Notifies from the old size for the number of appended items, for example 20 existing
            // plus 10 new inserts range 20 to 29.
            notifyItemRangeInserted(startPos, data.size)
        }
    }

    override fun setData(data: MutableList<Blog>) {
        // The passed list must differ from mData, because clearing first would also empty it and
        // leave nothing to add.
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }
}
