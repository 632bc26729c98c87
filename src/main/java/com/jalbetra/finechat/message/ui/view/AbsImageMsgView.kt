/*
 * Base for chat rows that show an image message: it holds the picture, progress and name views for
 * subclasses, shows the comment strip for messages with a positive bid or a channel, and sizes
 * images with the same two helpers as AbsImVideoView. showOrgPic builds the photo pager from the
 * adapter's image lists at the current message. Here initCommentView is empty, so the strip is
 * skipped unless a subclass assigns mChatCommentView.
 */
package com.jalbetra.finechat.message.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.jalbetra.finechat.photopick.PhotoPagerConfig
import java.io.File

abstract class AbsImageMsgView : AbsChatMsgView {

    companion object {
        /**
         * Same bounds as in AbsImVideoView: singleImgSize caps the height at 700 or the width at
         * 650 px, with a 200 px floor on the other side.
         */
        val KSingleImgMaxW = 650
        val KSingleImgMaxH = 700
        val KSingleImgMinW = 200
        val KSingleImgMinH = 200
    }


    var mRoundImgPic: ImageView? = null
    var mStatusPb: ProgressBar? = null
    var mUserNameTv: TextView? = null
    protected var mChatCommentView: ImMsgCommentView? = null

    constructor(context: Context?, adapter: ChatMsgListAdapter?) : super(context, adapter)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context?, attrs: AttributeSet?, styleres: Int) : super(context, attrs, styleres)


    override fun getPopAnchorView(): View {
        // Throws if mRoundImgPic was never assigned.
        return mRoundImgPic!!
    }


    override fun setCardContent(chatMsgInfo: IMMessage, position: Int, viewGroup: ViewGroup) {
        super.setCardContent(chatMsgInfo, position, viewGroup)

        if (mChatCommentView != null) {
            if (chatMsgInfo.bid > 0 || chatMsgInfo.channel != null) {
                mChatCommentView!!.bindData(chatMsgInfo)
                mChatCommentView!!.visibility = View.VISIBLE
            } else {
                mChatCommentView!!.visibility = View.GONE
            }

        }

    }


    /**
     * Empty by default; subclasses that have a comment view override it to look the view up.
     */
    protected open fun initCommentView() {

    }


    protected fun showOrgPic() {
        val smallImages = mAdapter.getSmallImages()
        val position = mAdapter.findImageIndex(mChatMsgInfo)
        // An index of -1 means the current message is not in the adapter's image list, so no pager
        // is built.
        if (position != -1) {
            // Both URL lists come from the adapter, so position indexes them; setSavaImage is set
            // to true.
            PhotoPagerConfig.Builder(mContext)
                    .setBigImageUrls(mAdapter.getImages())
                    .setSmallImageUrls(smallImages)
                    .setPosition(position)
                    .setSavaImage(true)
                    .build()
        }
    }

    protected fun getFitLayoutParams(path: String?): ViewGroup.LayoutParams {
        val maxHeight = ScreenUtil.dip2px(mContext, 200f).toFloat()
        val maxWidth = ScreenUtil.dip2px(mContext, 250f).toFloat()

        val size = ImageUtils.getBitmapBounds(File(path))
        val width: Int
        val height: Int
        if (ImageUtils.isRotated(path)) {
            width = size[1]
            height = size[0]
        } else {
            width = size[0]
            height = size[1]
        }

        // As in AbsImVideoView, width is bounded by the 200dp value and height by the 250dp value,
        // with no enlargement, but the result is a ConstraintLayout.LayoutParams.
        if (width <= maxHeight && height <= maxWidth) {
            return ConstraintLayout.LayoutParams(width, height)
        }
        val scaleX = width.toFloat() / maxHeight
        val scaleY = height.toFloat() / maxWidth
        // With limits of 400 and 500 px, a 300x1000 image gives ratios 0.75 and 2, so it becomes
        // 150x500.
        val maxScale = if (scaleX > scaleY) scaleX else scaleY
        return ConstraintLayout.LayoutParams((width / maxScale).toInt(), (height / maxScale).toInt())
    }

    // Returns [width, height] fitted into the single image bounds, keeping the aspect ratio.
    protected fun singleImgSize(width: Float, height: Float): Array<Int> {
        var h = 1f
        if (width > 0 && height > 0) {
            h = height / width
        }
        var w: Int
        // The local h ends up holding the width and w the height: an 800x400 image has ratio 0.5,
        // so w is max(200, 325) = 325 and h is 650, giving [650, 325].
        if (h > 1) {
            w = KSingleImgMaxH
            h = Math.max(KSingleImgMinW, (w / h).toInt()).toFloat()
        } else {
            w = Math.max(KSingleImgMinH, (KSingleImgMaxW * h).toInt())
            h = KSingleImgMaxW.toFloat()
        }
        return arrayOf(h.toInt(), w)
    }

}
