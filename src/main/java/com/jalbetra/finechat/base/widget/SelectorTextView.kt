/*
 * Text view whose background and top icon follow the enabled, selected and pressed states, built
 * once in the constructor from XML attributes. Colors, a corner radius and up to four icons are
 * read by position from the styled attributes, then turned into StateListDrawables whose entry
 * order decides which state wins. Calling setEnabled or setSelected, or pressing the view,
 * switches what is drawn.
 */
package com.jalbetra.finechat.base.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import com.jalbetra.finechat.R

class SelectorTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SelectorTextView)

        // 加载xml定义的一些颜色值，ta中加载的数据在第二个参数中预设了默认值
        val radius = ta.getDimensionPixelSize(
            6,
            0
        ).toFloat()
        // Defaults to 0, a fully transparent color int.
        val normalColor = ta.getColor(
            2,
            0
        )
        // Disabled, selected and pressed colors fall back to the normal color, so XML that sets
        // only the normal color gets one fixed background.
        val unableColor = ta.getColor(
            0,
            normalColor
        )
        val selectedColor = ta.getColor(
            7,
            normalColor
        )
        val pressedColor = ta.getColor(
            4,
            normalColor
        )
        // Each icon is null when its attribute is absent.
        val normalBottomIcon = ta.getDrawable(3)
        val unableBottomIcon = ta.getDrawable(1)
        val selectedBottomIcon = ta.getDrawable(8)
        val pressedBottomIcon = ta.getDrawable(5)
        // Recycled only after every read, since the TypedArray must not be used afterwards.
        ta.recycle()

        // ==========加载背景========================================================
        val stateBackgroundDrawable = StateListDrawable()

        // 不可用状态
        stateBackgroundDrawable.addState(
            intArrayOf(-android.R.attr.state_enabled),
            createGradientDrawable(radius, unableColor)
        )

        // 选中状态
        stateBackgroundDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            createGradientDrawable(radius, selectedColor)
        )

        // 设置按压区域颜色，@1状态正常时的颜色，@2按压时的颜色
        stateBackgroundDrawable.addState(
            intArrayOf(-android.R.attr.state_pressed),
            createGradientDrawable(radius, normalColor)
        )
        // StateListDrawable uses the first entry whose states match, so disabled beats all, then
        // selected, then the not-pressed and pressed split. Example: an enabled, unselected,
        // pressed view fails the first three entries and gets pressedColor; the same view when
        // selected stops at the second and gets selectedColor.
        stateBackgroundDrawable.addState(
            intArrayOf(
                android.R.attr.state_pressed
            ),
            createGradientDrawable(radius, pressedColor)
        )
        // Replaces any background given in XML.
        background = stateBackgroundDrawable

        // =========加载图标=======================================================
        if (normalBottomIcon != null || unableBottomIcon != null
            || selectedBottomIcon != null || pressedBottomIcon != null
        ) {
            // Built only when at least one icon was given; otherwise compound drawables from XML
            // stay.
            val stateBottomIconDrawable = StateListDrawable()

            // Same precedence as the background; with only the pressed icon set, no entry matches
            // an unpressed view, so the icon shows only while pressed.
            if (null != unableBottomIcon) {
                // 不可用状态
                stateBottomIconDrawable.addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    unableBottomIcon
                )
            }
            if (null != selectedBottomIcon) {
                // 选中状态
                stateBottomIconDrawable.addState(
                    intArrayOf(android.R.attr.state_selected),
                    selectedBottomIcon
                )
            }
            if (null != normalBottomIcon) {
                // 正常状态
                stateBottomIconDrawable.addState(
                    intArrayOf(-android.R.attr.state_pressed),
                    normalBottomIcon
                )
            }
            if (null != pressedBottomIcon) {
                // 按压状态
                stateBottomIconDrawable.addState(
                    intArrayOf(android.R.attr.state_pressed),
                    pressedBottomIcon
                )
            }

            // 图标显示在文字上方
            setCompoundDrawablesWithIntrinsicBounds(
                null, stateBottomIconDrawable,
                null, null
            )
        }
    }

    /**
     * 创建GradientDrawable，用于设置背景色、选中背景色以及圆角
     * @param corners 圆角半径
     * @param color 色值
     * @return 创建好的GradientDrawable
     */
    private fun createGradientDrawable(corners: Float, @ColorInt color: Int): GradientDrawable {
        // One solid color, with all four corners rounded by the same pixel radius.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = corners
        gradientDrawable.setColor(color)
        return gradientDrawable
    }
}
