/*
 * Draws navigators as rows of equal height and highlights the row at choose. A touch's y is mapped
 * to a row index, and the listener is told when the touch starts, when the letter changes and when
 * it ends.
 */
package com.jalbetra.finechat.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 竖排字母索引条：触摸时按纵坐标选中字母
 */
open class IndexBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnTouchingLetterChangeListener {
        fun onTouchingLetterChanged(s: String?)
        fun onTouchingStart(s: String?)
        fun onTouchingEnd(s: String?)
    }

    private var navigators: List<String> = ('A'..'Z').map { it.toString() }
    private var listener: OnTouchingLetterChangeListener? = null
    /**
     * -1 means no row is highlighted.
     */
    private var choose = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setNavigators(navigators: List<String>) {
        this.navigators = navigators
        invalidate()
    }

    fun setOnTouchingLetterChangedListener(listener: OnTouchingLetterChangeListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (navigators.isEmpty()) return
        // With height 520 and 26 letters, each row is 20 px tall.
        val itemHeight = height.toFloat() / navigators.size
        // The text is 80% of the row height or the view width, whichever is smaller.
        paint.textSize = minOf(itemHeight, width.toFloat()) * 0.8f
        navigators.forEachIndexed { i, s ->
            paint.color = if (i == choose) Color.BLUE else Color.DKGRAY
            // The baseline sits 80% of the way down the row.
            canvas.drawText(s, width / 2f, itemHeight * i + itemHeight * 0.8f, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (navigators.isEmpty()) return false
        // With y 105, height 520 and 26 letters: 5.25 gives row 5, "F". coerceIn keeps drags above
        // or below the view on the first or last letter.
        val index = (event.y / height * navigators.size).toInt().coerceIn(0, navigators.size - 1)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // onTouchingStart is called before select, so a tip is already shown when its text
                // is first set.
                listener?.onTouchingStart(navigators[index])
                select(index)
            }
            // The listener is told only when the row changes, not on every move.
            MotionEvent.ACTION_MOVE -> if (index != choose) select(index)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                choose = -1
                invalidate()
                // The end callback gets the letter under the last touch point, after the highlight
                // is cleared.
                listener?.onTouchingEnd(navigators[index])
            }
        }
        return true
    }

    private fun select(index: Int) {
        choose = index
        invalidate()
        listener?.onTouchingLetterChanged(navigators[index])
    }
}
