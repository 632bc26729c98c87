/*
 * Collects image URLs and options through a chained Builder, then on build opens a full-screen
 * dialog holding a ViewPager of those images. Each page loads the big URL at its index and also
 * passes the small URL at that index, or null if there is none. A tap on any page closes the
 * dialog. When saving is on, a long press writes the shown drawable to the album and reports the
 * result in a toast.
 */
package com.jalbetra.finechat.photopick

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.dorritra.framework.image.ImageLoadUtil

/**
 * 全屏看大图：左右翻页，点击关闭；可保存时长按保存到相册
 */
class PhotoPagerConfig {

    class Builder(private val context: Context?) {
        /**
         * The setters append to this list rather than replace it, so calling setBigImageUrls twice
         * joins both lists.
         */
        private val bigImageUrls = ArrayList<String>()
        /**
         * Matched to bigImageUrls by index and may be shorter; getOrNull gives null for pages with
         * no small URL.
         */
        private val smallImageUrls = ArrayList<String>()
        private var position = 0
        private var savaImage = false

        fun setBigImageUrls(urls: List<String>) = apply { bigImageUrls.addAll(urls) }

        fun setSmallImageUrls(urls: List<String>) = apply { smallImageUrls.addAll(urls) }

        fun addSingleBigImageUrl(url: String?) = apply { url?.let { bigImageUrls.add(it) } }

        fun addSingleSmallImageUrl(url: String?) = apply { url?.let { smallImageUrls.add(it) } }

        fun setPosition(position: Int) = apply { this.position = position }

        fun setSavaImage(savaImage: Boolean) = apply { this.savaImage = savaImage }

        /**
         * Does nothing without a context or without any big URL. Otherwise it shows the dialog at
         * once and returns nothing.
         */
        fun build() {
            val ctx = context ?: return
            if (bigImageUrls.isEmpty()) return
            val dialog = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val pager = ViewPager(ctx)
            pager.adapter = object : PagerAdapter() {
                override fun getCount() = bigImageUrls.size

                // Each page's key object is its own ImageView, the value returned by
                // instantiateItem.
                override fun isViewFromObject(view: View, obj: Any) = view === obj

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val imageView = ImageView(ctx)
                    ImageLoadUtil.loadImagePreferred(bigImageUrls[position], imageView, smallImageUrls.getOrNull(position))
                    imageView.setOnClickListener { dialog.dismiss() }
                    // Saves the drawable shown at that moment. If there is no drawable yet, saved
                    // stays null and the failure toast shows.
                    if (savaImage) imageView.setOnLongClickListener {
                        val saved = imageView.drawable?.let { ImageUtils.save2Album(ImageUtils.drawable2Bitmap(it), Bitmap.CompressFormat.JPEG) }
                        ToastUtils.showShort(if (saved != null) "已保存到相册" else "保存失败")
                        true
                    }
                    container.addView(imageView)
                    return imageView
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
            }
            // Set after the adapter so the index is checked against its count; ViewPager clamps an
            // index past the end, e.g. position 5 with 3 URLs opens the third image.
            pager.currentItem = position
            dialog.setContentView(pager)
            dialog.show()
        }
    }
}
