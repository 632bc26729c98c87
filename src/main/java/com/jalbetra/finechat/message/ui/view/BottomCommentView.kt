package com.jalbetra.finechat.message.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.notEmpty
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.find.model.Blog
import kotlinx.android.synthetic.main.im_bottom_comment_layout.view.*

class BottomCommentView constructor(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {

    var listener: OnClearListener? = null

    init {
        inflate(context, R.layout.im_bottom_comment_layout, this)
        // Clicks do nothing until a listener is set.
        chat_comment_del.setOnClickListener {
            listener?.apply {
                onCommentClear()
            }
        }
    }

    fun bindData(blog: Blog) {
        // Binding always makes this view visible.
        visibility = View.VISIBLE
        val imgUrl =
            when {
                blog.video != null -> ImageLoadUtil.aliSMUrl(blog.video?.coverUrl)
                blog.imgs.isNotNullAndEmpty() -> ImageLoadUtil.aliSMUrl(blog.imgs?.first()?.url)
                else -> ""
            }
        chat_comment_text.text =
            when {
                blog.music?.name.notEmpty() -> blog.music?.name
                blog.title.notEmpty() -> blog.title
                blog.desc.notEmpty() -> blog.desc
                else -> blog.subTopic?.name
            }
        if (!TextUtils.isEmpty(imgUrl)) {
            chat_comment_img.visibility = View.VISIBLE
            ImageLoadUtil.loadImageCircle(
                imgUrl,
                chat_comment_img,
                ScreenUtil.dp2px(5f),
                0,
                ScreenUtil.dp2px(60f)
            )
        } else {
            // Hide the thumbnail when the blog has no image; the other branch shows it again.
            chat_comment_img.visibility = View.GONE
        }
    }

    interface OnClearListener {
        fun onCommentClear()
    }


}
