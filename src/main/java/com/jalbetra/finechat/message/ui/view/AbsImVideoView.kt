/*
 * Base for chat rows that show a video message: it binds the optional comment strip, loads the
 * video snapshot into ivBackground and shows the duration. Subclasses inflate their layout, assign
 * the view fields and call initCommentView before setCardContent runs, because setCardContent only
 * touches the comment view once that lookup has found it. The snapshot comes from a local file
 * when one exists, otherwise from a URL that is fetched asynchronously. Two sizing helpers turn
 * image bounds into display sizes for subclasses.
 */
package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.player.nice.NiceVideoPlayerManager
import com.dorritra.framework.player.nice.TxVideoPlayerController
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.message.adapter.ChatMsgListAdapter
import com.jalbetra.finechat.message.model.IMMessage
import com.tencent.imsdk.TIMValueCallBack
import java.io.File

abstract class AbsImVideoView : AbsChatMsgView {

    /**
     * Target of the snapshot image and the view returned by getPopAnchorView, so subclasses must
     * assign it before either is used.
     */
    protected var ivBackground: ImageView? = null
    protected var ivClick: ImageView? = null
    protected var mController: TxVideoPlayerController? = null
    protected var tvChatVideoDuration: TextView? = null
    protected var mChatCommentView: ImMsgCommentView? = null

    companion object {
        /**
         * Pixel bounds for singleImgSize: the height becomes 700 for tall images, and the width
         * becomes 650 for wide or square ones, and the other side never drops below 200.
         */
        val KSingleImgMaxW = 650
        val KSingleImgMaxH = 700
        val KSingleImgMinW = 200
        val KSingleImgMinH = 200
    }

    constructor(context: Context, adapter: ChatMsgListAdapter) : super(context, adapter)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun init() {
        super.init()
        NiceVideoPlayerManager.instance()
    }

    /**
     * Layouts without chat_comment_view leave the field null, and setCardContent then leaves the
     * comment strip alone; the result listener does nothing.
     */
    protected fun initCommentView() {
        mChatCommentView = findViewById(R.id.chat_comment_view)
        if (mChatCommentView != null) {
            mChatCommentView!!.setAdapter(mAdapter, object : ImMsgCommentView.OnImMsgListener {
                override fun onResult() {

                }
            })
            mChatCommentView!!.setType(getCommentType())
        }
    }

    abstract fun getCommentType(): ImMsgCommentView.Type


    override fun setCardContent(chatMsgInfo: IMMessage?, position: Int, viewGroup: ViewGroup?) {
        super.setCardContent(chatMsgInfo, position, viewGroup)
        if (chatMsgInfo == null) return
        if (mChatCommentView != null) {
            // Shown only for a positive bid or a set channel, and hidden otherwise, so a reused
            // view does not keep it visible from an earlier message.
            if (chatMsgInfo.bid > 0 || chatMsgInfo.channel != null) {
                mChatCommentView!!.bindData(chatMsgInfo)
                mChatCommentView!!.visibility = View.VISIBLE
            } else {
                mChatCommentView!!.visibility = View.GONE
            }

        }
    }

    override fun getPopAnchorView(): View {
        return ivBackground!!
    }

    protected fun getFitLayoutParams(path: String): ViewGroup.LayoutParams {
        val maxHeight = ScreenUtil.dip2px(mContext, 200f).toFloat()
        val maxWidth = ScreenUtil.dip2px(mContext, 250f).toFloat()

        val size = ImageUtils.getBitmapBounds(File(path))
        val width: Int
        val height: Int
        // When ImageUtils.isRotated reports the file as rotated, the two bounds are swapped so the
        // displayed orientation is what gets sized.
        if (ImageUtils.isRotated(path)) {
            width = size[1]
            height = size[0]
        } else {
            width = size[0]
            height = size[1]
        }

        // Width is checked against the 200dp value and height against the 250dp value; sizes
        // inside both are returned as they are and never enlarged.
        if (width <= maxHeight && height <= maxWidth) {
            return LinearLayout.LayoutParams(width, height)
        }
        val scaleX = width.toFloat() / maxHeight
        val scaleY = height.toFloat() / maxWidth
        // Dividing both sides by the larger ratio keeps the aspect ratio and meets both limits:
        // with limits of 400 and 500 px, an 800x500 image gives ratios 2 and 1 and becomes
        // 400x250.
        val maxScale = if (scaleX > scaleY) scaleX else scaleY
        return LinearLayout.LayoutParams((width / maxScale).toInt(), (height / maxScale).toInt())
    }

    // Returns [width, height] fitted into the single image bounds, keeping the aspect ratio.
    protected fun singleImgSize(width: Float, height: Float): Array<Int> {
        var h = 1f
        if (width > 0 && height > 0) {
            h = height / width
        }
        var w: Int
        // The local h ends up holding the width and w the height: a 400x800 image has ratio 2, so
        // w is 700 and h is max(200, 350) = 350, giving [350, 700]; zero sizes fall back to ratio
        // 1 and give [650, 650].
        if (h > 1) {
            w = KSingleImgMaxH
            h = Math.max(KSingleImgMinW, (w / h).toInt()).toFloat()
        } else {
            w = Math.max(KSingleImgMinH, (KSingleImgMaxW * h).toInt())
            h = KSingleImgMaxW.toFloat()
        }
        return arrayOf(h.toInt(), w)
    }

    protected fun loadImage(imgUrl: String, chatMsgInfo: IMMessage) {
        ImageLoadUtil.loadVideoImageCircle(imgUrl, ivBackground,
                20, chatMsgInfo.snapshotWidth.toInt(), chatMsgInfo.snapshotHeight.toInt())
    }

    protected fun loadSnapshot(chatMsgInfo: IMMessage) {
        // A local snapshot file is preferred when its path is non-empty and the file exists, which
        // skips the asynchronous URL lookup below.
        if (chatMsgInfo.snapsLocal.isNotEmpty() && File(chatMsgInfo.snapsLocal).exists()) {
            loadImage(chatMsgInfo.snapsLocal, chatMsgInfo)
            return
        }
        // Without a video element or snapshot info nothing is loaded, and on error the callback
        // leaves the background as it was.
        val videoEle = chatMsgInfo.videoElem ?: return
        val snapshot = videoEle.snapshotInfo ?: return
        snapshot.getUrl(object : TIMValueCallBack<String> {
            override fun onError(p0: Int, p1: String?) {

            }

            override fun onSuccess(url: String) {
                // The view may have been recycled for another message meanwhile.
                if (mChatMsgInfo == chatMsgInfo)
                    loadImage(url, chatMsgInfo)
            }
        })
    }

    protected fun loadVideoDuration(chatMsgInfo: IMMessage) {
        // Nothing happens when the layout has no duration label.
        tvChatVideoDuration?.let {
            it.text = DateUtils.formatSeconds(chatMsgInfo.videoSeconds.toLong())
        }
    }

}
