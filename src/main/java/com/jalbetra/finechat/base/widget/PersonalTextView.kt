/*
 * Label that shows a PersonalEntity's content on a rounded, outlined background; each setCusStyle
 * call sets text, background, 2 px vertical padding and 12 sp text.
 */
package com.jalbetra.finechat.base.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.jalbetra.finechat.base.widget.entity.PersonalEntity

class PersonalTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setCusStyle(personalEntity: PersonalEntity) {
        this.text = personalEntity.content
        this.background = getRoundStyle(personalEntity.stroke, personalEntity.color)
        setPadding(0, 2, 0, 2)
        this.textSize = 12f
    }

    fun getRoundStyle(stroke: Int, color: Int): GradientDrawable {
        // The eight radii are x and y pairs for the four corners, all 10 px; the stroke is 1 px
        // wide in the stroke color.
        val drawable = GradientDrawable()
        //设置圆角
        drawable.cornerRadii = floatArrayOf(10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f)
        //设置描边(边框)
        drawable.setStroke(1, stroke)
        drawable.setColor(color)
        return drawable
    }
}
