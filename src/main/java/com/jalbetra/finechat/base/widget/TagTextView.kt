/*
 * Small tag label styled from a Tag model with a rounded background from CusTextViewStyle, white 8
 * sp text and 2 dp by 1 dp padding. Each setter applies the whole style, so the last call wins.
 */
package com.jalbetra.finechat.base.widget

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.dorritra.framework.view.CusTextViewStyle
import com.jalbetra.finechat.R
import com.jalbetra.finechat.mine.model.Tag

class TagTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setCusTag(tag: Tag, bold: Boolean = false) {
        // An empty or null tag hides the view; the styling below still runs.
        if (TextUtils.isEmpty(tag.tag)) {
            this.visibility = GONE
        }
        // A blank tag such as spaces leaves the previous text in place.
        if (tag.tag.isNotEmpty() && !tag.tag.isNullOrBlank()) {
            this.text = tag.tag
        }
        // bg must be non-null; it is trimmed and passed as both arguments.
        this.background = CusTextViewStyle.getRoundStyle(tag.bg!!.trim(), tag.bg!!.trim())
        this.setTextColor(ContextCompat.getColor(context, R.color.white))
        this.textSize = 8f
        if (bold) {
            setTypeface(null, Typeface.BOLD)
        }
        // Dimension resources are converted to whole pixels for setPadding.
        val dp1 = resources.getDimensionPixelSize(R.dimen.dp1)
        val dp2 = resources.getDimensionPixelSize(R.dimen.dp2)
        setPadding(dp2, dp1, dp2, dp1)
    }

    /**
     * Visibility still follows tag.tag while the text comes from cusTag, and there is no bold
     * option.
     */
    fun setCusTagBack(tag: Tag, cusTag: String) {
        if (TextUtils.isEmpty(tag.tag)) {
            this.visibility = GONE
        }
        if (cusTag.isNotEmpty() && !cusTag.isNullOrBlank()) {
            this.text = cusTag
        }
        this.background = CusTextViewStyle.getRoundStyle(tag.bg!!.trim(), tag.bg!!.trim())
        this.setTextColor(ContextCompat.getColor(context, R.color.white))
        this.textSize = 8f
        val dp1 = resources.getDimensionPixelSize(R.dimen.dp1)
        val dp2 = resources.getDimensionPixelSize(R.dimen.dp2)
        setPadding(dp2, dp1, dp2, dp1)
    }

    fun setDefaultTag() {
        // Fixed preview text and color string, independent of any Tag.
        this.text = "我是预览样式"
        this.background = CusTextViewStyle.getRoundStyle("FB0F1E", "FB0F1E")
        this.setTextColor(ContextCompat.getColor(context, R.color.white))
        this.textSize = 8f
        val dp1 = resources.getDimensionPixelSize(R.dimen.dp1)
        val dp2 = resources.getDimensionPixelSize(R.dimen.dp2)
        setPadding(dp2, dp1, dp2, dp1)
    }
}
