/*
 * Lays out every image of a blog as a stacked column at full screen width and, when a pinch or
 * drag begins on one image, moves that gesture onto a single overlay ImageView placed over the
 * activity's content. The constructor adds the overlay once per holder, and every image bound by
 * this holder shares it. bind creates one ImageView per image and gives it a
 * FloatImageViewAttacher whose listener copies scale and drag deltas onto the overlay. onStart
 * loads the picture into the overlay and places it over the source image; onCancel animates the
 * overlay back and shows the source again.
 */
package com.jalbetra.finechat.base.adapter.vh.child

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dorritra.framework.extension.getDimensionPixelSize
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.image.progress.GlideApp
import com.dorritra.framework.utils.ImageDownloadHelper
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.ScreenUtil
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.adapter.vh.FloatImageViewAttacher
import com.jalbetra.finechat.base.adapter.vh.GroupAdapter
import com.jalbetra.finechat.base.adapter.vh.group.ChildVH
import com.jalbetra.finechat.find.model.Blog

class BlogBigImageVH(itemView: View, val groupAdapter: GroupAdapter) : ChildVH(itemView) {

    /**
     * Every image row, and the overlay while a gesture runs, uses this width; row heights are
     * scaled from it.
     */
    private val imageWidth: Int = ScreenUtil.getScreenWidth(itemView.context)
    // Overlay shown on top of the window while an image is scaled or dragged
    private var popImageView: ImageView

    /**
     * The overlay is added straight to the activity's content, so itemView.context must be an
     * Activity or the cast throws; onStart later casts its layout params to
     * FrameLayout.LayoutParams, which relies on that content parent.
     */
    init {
        popImageView = ImageView(itemView.context)
        val params = WindowManager.LayoutParams()
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.TOP
        params.format = PixelFormat.RGBA_8888
        (itemView.context as Activity).window.addContentView(popImageView, params)
    }

    /**
     * A blog with no images returns before the list is cleared, so any views from an earlier bind
     * stay in place.
     */
    override fun bind(postion: Int, blog: Blog) {
        val images = blog.imgs
        if (images == null || images.isEmpty()) return
        val llImageList: LinearLayout = itemView.findViewById<LinearLayout>(R.id.ll_image_list)
        // Rebinding clears the views left from a previously bound blog.
        llImageList.removeAllViews()
        val files = images.map { it.waterUrl }
        val hisBlog = blog.author
        // The long-press save option below is wired only when the blog's author uid equals the
        // signed-in account's uid.
        val ownImages = hisBlog?.uid == FCAccount.getInstance().uid
        images.forEachIndexed { index, image ->
            val imageView = ImageView(itemView.context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Keeps the image's aspect ratio at screen width, e.g. screen 1080 and image 800x600
            // give 1080 / 800 * 600 = 810 px.
            val height = imageWidth.toFloat() / image.width * image.height
            val intHeight = height.toInt()
            val params = LinearLayout.LayoutParams(imageWidth, intHeight)
            // The bottom margin separates images, so the last one gets none.
            if (index < images.size - 1) params
                    .setMargins(0, 0, 0, itemView.getDimensionPixelSize(R.dimen.margin4))
            imageView.layoutParams = params
            // preImage entries are matched to images by index; an image whose index is past the
            // end of preImage falls back to a plain load.
            if (groupAdapter.preImage.isNotNullAndEmpty() && index < groupAdapter.preImage!!.size) {
                ImageLoadUtil.loadImagePreferred(image.waterUrl, imageView, groupAdapter.preImage!![index])
            } else {
                ImageLoadUtil.loadImage(image.waterUrl, imageView)
            }
            val attacher = FloatImageViewAttacher(imageView, true)
            attacher.setAllowParentInterceptOnEdge(false)
            if (ownImages) {
                // Picking the single list entry saves this image's waterUrl; the clicked position
                // is not checked.
                attacher.setOnLongClickListener { v: View ->
                    val items = mutableListOf("保存图片到相册")
                    DialogView.createList(itemView.context, items)
                            .setOnItemListener { parent: AdapterView<*>?, v: View?, position: Int, id: Long ->
                                ImageDownloadHelper.saveImage(itemView.context, null, image.waterUrl)
                            }
                            .show()
                    true
                }
            }
            attacher.setOnScaleDragChangeListener(object : FloatImageViewAttacher.OnScaleDragChangeListener {
                // These flags belong to one image's listener; started gates every other callback
                // until onStart has run.
                private var started: Boolean = false
                private var draged: Boolean = false

                override fun onScaleChange(scaleFactor: Float, focusX: Float, focusY: Float) {
                    if (!started) return
                    LogUtils.dTag("onScaleChange $scaleFactor ")
                    // scaleFactor is applied as a running product, e.g. two callbacks of 1.1 leave
                    // the overlay at 1.21.
                    popImageView.scaleX = popImageView.scaleX * scaleFactor
                    popImageView.scaleY = popImageView.scaleY * scaleFactor
                }

                override fun onDrag(dx: Float, dy: Float) {
                    if (!started) return
                    // The first drag delta after start is dropped; translation accumulates only
                    // from the second one onward.
                    if (!draged) {
                        draged = true
                        return
                    }
                    popImageView.translationX = popImageView.translationX + dx
                    popImageView.translationY = popImageView.translationY + dy
                }

                override fun onStart() {
                    started = true
                    // Walks up to the nearest RecyclerView ancestor and stops it from intercepting
                    // touches, so the list does not scroll while the image is pinched or dragged.
                    var v: ViewParent? = imageView.parent
                    while (v != null) {
                        if (v is RecyclerView) {
                            v.requestDisallowInterceptTouchEvent(true)
                            break
                        }
                        v = v.parent
                    }
                    
                    // Both the thumbnail and the full request share this listener, so whichever
                    // delivers first hides the source view and reveals the overlay; returning
                    // false lets Glide still set the drawable on the target.
                    val requestListener: RequestListener<Drawable> = object : RequestListener<Drawable> {
                        
                        override fun onLoadFailed(
                                e: GlideException?, model: Any?, target: Target<Drawable>?,
                                isFirstResource: Boolean): Boolean {
                            return false
                        }
                        
                        override fun onResourceReady(
                                resource: Drawable?, model: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean): Boolean {
                            imageView.visibility = View.INVISIBLE
                            popImageView.visibility = View.VISIBLE
                            return false
                        }
                    }
                    // The thumbnail is read only from cache and stays null when preImage has no
                    // entry for this index, so a cache miss leaves just the full waterUrl request.
                    var preRequest: RequestBuilder<Drawable>? = null
                    if (groupAdapter.preImage.isNotNullAndEmpty() && index < groupAdapter.preImage!!.size) {
                        preRequest = Glide.with(popImageView.context)
                                .load(groupAdapter.preImage!![index])
                                .onlyRetrieveFromCache(true)
                                .dontAnimate()
                                .skipMemoryCache(false)
                                .listener(requestListener)
                    }
                    GlideApp.with(popImageView.context)
                            .load(image.waterUrl)
                            .thumbnail(preRequest)
                            .dontAnimate().skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(requestListener)
                            .into(popImageView)

                    // Sizes the overlay like the row and aligns its top with it, e.g. an item at
                    // window y 640 under a parent at y 80 gives topMargin 560.
                    val params = popImageView.layoutParams as FrameLayout.LayoutParams
                    params.width = imageWidth
                    params.height = intHeight
                    params.marginStart = 0
                    val point = IntArray(2)
                    imageView.getLocationInWindow(point)
                    val parentPoint = IntArray(2)
                    (popImageView.parent as View).getLocationInWindow(parentPoint)
                    params.topMargin = point[1] - parentPoint[1]
                }

                // Animates scale back to 1 and translation back to 0 over 200 ms, then swaps
                // visibility so the source image shows again; only the end callback does anything.
                override fun onCancel() {
                    if (!started) return
                    val animatorSet = AnimatorSet()
                    animatorSet.duration = 200
                    animatorSet.playTogether(ObjectAnimator.ofFloat(popImageView, "scaleX", 1f),
                            ObjectAnimator.ofFloat(popImageView, "scaleY", 1f),
                            ObjectAnimator.ofFloat(popImageView, "translationX", 0f),
                            ObjectAnimator.ofFloat(popImageView, "translationY", 0f))
                    animatorSet.addListener(object : Animator.AnimatorListener {
                        
                        override fun onAnimationEnd(animation: Animator?) {
                            popImageView.visibility = View.GONE
                            imageView.visibility = View.VISIBLE
                        }
                        
                        override fun onAnimationCancel(animation: Animator?) {
                        
                        }
                        
                        override fun onAnimationRepeat(animation: Animator?) {
                        
                        }
                        
                        override fun onAnimationStart(animation: Animator?) {
                        
                        }
                    })
                    animatorSet.start()
                }
            })
            // The new view goes into the same ll_image_list container that was cleared at the top
            // of bind.
            itemView.findViewById<LinearLayout>(R.id.ll_image_list)?.addView(imageView)
        }
    }
}
