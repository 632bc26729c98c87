/*
 * Loads urls into ImageViews through ImageLoadUtil, optionally sized to a given width, and the Fit
 * variants wait until the view has a measured size. A per-view tag records the latest requested
 * url, so a deferred load started for an older url is dropped.
 */
package com.dorritra.framework.extension

import android.widget.ImageView
import com.dorritra.framework.image.ImageLoadUtil

// View tag key holding the url last requested for the view
const val IMAGEVIEW_URL_TAG = (1 shl 25) + 1

fun ImageView.loadImage(url: String?, width: Int = 0) {
    // A width of 0 passes the url through unchanged.
    val mUrl = if (width != 0) {
        ImageLoadUtil.thumbAliOssUrl(url, width)
    } else {
        url
    }
    ImageLoadUtil.loadImage(mUrl, this)
}

fun loadImage(imageView: ImageView, url: String?) = imageView.loadImage(url)

fun ImageView.loadImageCircle(url: String?, width: Int = 0) {
    val mUrl = if (width != 0) {
        ImageLoadUtil.thumbAliOssUrl(url, width)
    } else {
        url
    }
    ImageLoadUtil.loadImageCircle(mUrl, this)
}

fun ImageView.loadImageFit(url: String?) {
    setTag(IMAGEVIEW_URL_TAG, url)
    if (measuredWidth > 0 && measuredHeight > 0) {
        loadImage(url, measuredWidth)
    } else {
        doOnLayout verify@{
            // Both sizes are still zero, so returning false keeps the listener for the next
            // layout.
            if (measuredWidth == 0 && measuredHeight == 0) return@verify false
            if (url == getTag(IMAGEVIEW_URL_TAG)) {
                loadImage(url, measuredWidth)
            }
            true
        }
    }
}

/**
 * Same flow as loadImageFit, but loads a circular image.
 */
fun ImageView.loadImageCircleFit(url: String?) {
    setTag(IMAGEVIEW_URL_TAG, url)
    if (measuredWidth > 0 && measuredHeight > 0) {
        loadImageCircle(url, measuredWidth)
    } else {
        doOnLayout verify@{
            if (measuredWidth == 0 && measuredHeight == 0) return@verify false
            if (url == getTag(IMAGEVIEW_URL_TAG)) {
                loadImageCircle(url, measuredWidth)
            }
            true
        }
    }
}
