/*
 * Image view that receives its size and URL together and loads the image once layout has that
 * size. setLayoutAndLoadImage stores the URL for onLayout, which reloads it on every layout pass.
 */
package com.jalbetra.finechat.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.dorritra.framework.image.ImageLoadUtil

class ResizeableImageView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {
    private var imageUrl: String? = null

    fun setLayoutAndLoadImage(width: Int, height: Int, url: String) {
        // Setting layout params or calling requestLayout schedules a layout pass, which runs after
        // imageUrl is set below and so loads the new URL.
        if (layoutParams == null) {
            layoutParams = ViewGroup.LayoutParams(width, height)
        } else if (layoutParams.width != width || layoutParams.height != height) {
            layoutParams.width = width
            layoutParams.height = height
            requestLayout()
        } else {
            // size unchanged, no relayout follows, so load directly
            ImageLoadUtil.loadImage(url, this)
        }
        this.imageUrl = url
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        ImageLoadUtil.loadImage(this.imageUrl, this)
        super.onLayout(changed, left, top, right, bottom)
    }
}
