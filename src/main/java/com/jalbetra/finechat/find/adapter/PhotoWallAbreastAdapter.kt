/*
 * Shows blogs as a wall of image tiles and opens a detail screen when an image is tapped. New
 * pages go through removeRepeatList: it first marks each blog as shop, endorsement or
 * curated-outfit using the BigId list, then drops blogs already shown, then appends to or replaces
 * the adapter data. showItemView then reads those flags to pick either a type label or the
 * badge-plus-text layout, and bindView loads the picture and attaches the click handler. The hash
 * set is the state shared across calls, and a refresh clears it so earlier pages stop suppressing
 * items.
 */
package com.jalbetra.finechat.find.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.find.PhotoType
import com.jalbetra.finechat.find.fragment.CarefullyPreparedFragment
import com.jalbetra.finechat.find.fragment.ShopFragment
import com.jalbetra.finechat.find.fragment.SpokesmanFragment
import com.jalbetra.finechat.find.model.BigId
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.home.entity.BlogEntity
import com.jalbetra.finechat.home.ui.DynamicListFragment
import com.youzan.titan.TitanAdapter

import java.util.ArrayList
import java.util.HashSet

class PhotoWallAbreastAdapter : TitanAdapter<Blog>() {

    private val mData: MutableList<Blog> by lazy { ArrayList<Blog>() }
    /**
     * Every blog accepted since the last refresh, compared by Blog's own equality, so a blog
     * arriving on a later page is not listed twice.
     */
    private val hash: HashSet<Blog> by lazy { HashSet<Blog>() }

    override fun createVHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PhotoWallAbreastViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.photo_wall_abreast_layout, null
                )
        )
    }

    /**
     * The three views are looked up on each bind; the non-null assertions below throw if the
     * layout lacks any of them.
     */
    override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {

        val currentBlog = data[position] as Blog

        val tvGoodsTypeLeft = holder.itemView.findViewById<TextView>(R.id.tvGoodsTypeLeft)
        val ivImageLeftTop = holder.itemView.findViewById<ImageView>(R.id.ivImageLeftTop)
        val tvContentLeft = holder.itemView.findViewById<TextView>(R.id.tvContentLeft)

        setGoodsType(currentBlog, tvGoodsTypeLeft!!, ivImageLeftTop!!, tvContentLeft!!)

        val imageLeft = holder.itemView.findViewById<ImageView>(R.id.imageView)
        imageLeft.bindView(currentBlog)
    }

    /**
     * Call with isRefresh true for a first page so the seen-set is reset and the data replaced,
     * and with false for later pages so only unseen blogs are appended.
     */
    fun removeRepeatList(list: List<Blog>, isRefresh: Boolean, bigIds: List<BigId>?) {

        val dd = ArrayList<Blog>()

        if (isRefresh) {
            hash.clear()
        }

        // For each BigId whose id equals a blog's id, its type sets one flag on that blog; ids
        // with no matching blog and types not listed change nothing.
        bigIds?.forEach { id ->
            list.forEach { blog ->
                if (blog.id == id.id) {
                    when (id.type) {
                        PhotoType.SHOPPING.type -> {
                            blog.isShop = true
                        }
                        PhotoType.GOODS.type -> {
                            blog.isSpokes = true
                        }
                        // This type matches but sets no flag, so such a blog still renders and
                        // opens like a plain one.
                        PhotoType.VIDEO_FEED.type -> {
                        }
                        PhotoType.WEAR_FEED.type -> {
                            blog.isCarefullyPrepared = true
                        }
                    }
                }
            }
        }

        // hash.add returns false for a blog already present, so with page one [A, B] and page two
        // [B, C] only C is added the second time.
        list.forEach { blog ->
            if (hash.add(blog)) {
                dd.add(blog)
            }
        }
        // When data is still null the filtered list becomes the data even on a non-refresh call.
        if (!isRefresh && data != null) data.addAll(dd) else this@PhotoWallAbreastAdapter.data = dd
        notifyDataSetChanged()
    }

    /**
     * When getImage yields null, nothing is loaded and no click listener is set on this view.
     */
    private fun ImageView.bindView(element: Blog) {
        val image: String? = getImage(element)
        image?.also {
            ImageLoadUtil.loadImage(ImageLoadUtil.aliMidUrl(image), this)
            clickListener(this, element)
        }
    }

    /**
     * The flags are checked in the order shop, endorsement, curated, so a blog with several flags
     * gets the first label; only the plain case shows the corner badge and text line.
     */
    private fun setGoodsType(blog: Blog, tvGoodsType: TextView, ivImageTop: ImageView, tvContent: TextView) {
        when {
            blog.isShop -> {
                tvGoodsType.visibility = View.VISIBLE
                tvGoodsType.text = "购物"
                ivImageTop.visibility = View.GONE
                tvContent.visibility = View.GONE
            }
            blog.isSpokes -> {
                tvGoodsType.visibility = View.VISIBLE
                tvGoodsType.text = "代言"
                ivImageTop.visibility = View.GONE
                tvContent.visibility = View.GONE
            }
            blog.isCarefullyPrepared -> {
                tvGoodsType.visibility = View.VISIBLE
                tvGoodsType.text = "精选穿搭"
                ivImageTop.visibility = View.GONE
                tvContent.visibility = View.GONE
            }
            else -> {
                ivImageTop.visibility = View.VISIBLE
                tvContent.visibility = View.VISIBLE
                tvGoodsType.visibility = View.GONE
                setBindView(blog, ivImageTop)

                // The text falls back from title to desc to the sub-topic name, and is cleared
                // when all are empty so a reused view shows no stale text.
                when {
                    notEmpty(blog.title) -> {
                        tvContent.text = blog.title
                    }
                    notEmpty(blog.desc) -> {
                        tvContent.text = blog.desc
                    }
                    notEmpty(blog.subTopic?.name) -> {
                        tvContent.text = blog.subTopic?.name
                    }
                    else -> {
                        tvContent.text = ""
                    }
                }
            }
        }
    }

    //图片的角标
    private fun setBindView(model: Blog, ivUserAlbumRightTop: ImageView) {
        // A multi-image badge needs more than one image; a single-image blog with goods gets the
        // goods badge, and anything else clears the image.
        if (isNotNullAndEmpty(model.imgs) && model.imgs!!.size > 1) {
            ivUserAlbumRightTop.setImageResource(R.mipmap.ic_user_album_multi)
        } else if (model.goods != null) {
            ivUserAlbumRightTop.setImageResource(R.drawable.blog_ablum_center)
        } else {
            ivUserAlbumRightTop.setImageBitmap(null)
        }
    }

    /**
     * Images win over goods, goods over video, and the plain img field is the last resort, which
     * may itself be null.
     */
    private fun getImage(blog: Blog): String? {
        return when {
            isNotNullAndEmpty(blog.imgs) -> blog.imgs!!.first().url
            blog.goods != null -> blog.goods!!.pic
            blog.video != null -> blog.video!!.coverUrl
            else -> blog.img
        }
    }

    private fun clickListener(imageView: ImageView, blog: Blog) {
        imageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The screen opens only when Utils.isFastClick() returns true; otherwise the tap
                // does nothing.
                if (Utils.isFastClick()) {
                    val bundle = Bundle()

                    // The order here is endorsement before shop, the reverse of setGoodsType, so a
                    // blog flagged as both shows one label but opens the other screen.
                    when {
                        blog.isSpokes -> {
                            bundle.putString("EXTRA_TITLE", "代言")
                            bundle.putSerializable("EXTRA_FRAGMENT_CLS", SpokesmanFragment::class.java)
                        }
                        blog.isShop -> {
                            bundle.putString("EXTRA_TITLE", "购物")
                            bundle.putSerializable("EXTRA_FRAGMENT_CLS", ShopFragment::class.java)
                            bundle.putParcelable("EXTRA_BLOG",blog)

                        }
                        blog.isCarefullyPrepared -> {
                            val entity = BlogEntity(blog, null, null, false)
                            bundle.putString("EXTRA_TITLE", "精选穿搭")
                            bundle.putParcelable("PERSION_BLOG_ENTITY", entity)
                            bundle.putSerializable("EXTRA_FRAGMENT_CLS", CarefullyPreparedFragment::class.java)
                        }
                        else -> {
                            val entity = BlogEntity(blog, null, null, false)
                            bundle.putString("EXTRA_TITLE", "发现")
                            bundle.putParcelable("PERSION_BLOG_ENTITY", entity)
                            bundle.putSerializable("EXTRA_FRAGMENT_CLS", DynamicListFragment::class.java)
                            // Each image URL goes through the same aliMidUrl conversion used for
                            // the tile, and the list is added only when imgs is non-empty.
                            if(isNotNullAndEmpty(blog.imgs)) {
                                val imgs = arrayListOf<String>()
                                blog.imgs!!.forEach { image -> imgs.add(ImageLoadUtil.aliMidUrl(image.url)) }
                                bundle.putStringArrayList("EXTRA_PRE_LOAD_IMAGE",imgs)
                            }
                        }
                    }
                    StartFragmentActivity.startActivity(imageView.context, bundle)
                }
            }
        })
    }

    /**
     * Scans the whole list, so if several blogs share the id the last index is removed, and only
     * one item is removed per call.
     */
    fun removeBlogById(bid: Long) {
        var pos = -1
        data.forEachIndexed { index, blog ->
            if (blog.id == bid) pos = index
        }
        if (pos != -1) {
            data.removeAt(pos)
            this.notifyItemRangeRemoved(pos, 1)
        }
    }

    inner class PhotoWallAbreastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The id is the position itself, so an item's id changes whenever items before it are removed
     * or inserted.
     */
    override fun getAdapterItemId(position: Int): Long {
        return position.toLong()
    }

}
