/*
 * View helpers that run code after layout, detect a touch held for LONG_TOUCH_TIME, resize through
 * layout params, and replace one padding side while keeping the other three. afterMeasured removes
 * its listener once the view has a nonzero size. doOnLayout calls its callback on each layout
 * until the callback returns true. doOnLongTouch replaces any existing touch listener.
 */
package com.dorritra.framework.extension

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import kotlin.math.abs

val LONG_TOUCH_TIME = 1.toLong() * 1000

fun <T : View> T.afterMeasured(f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // A global layout can fire before measuring, so a zero size leaves the listener
            // registered.
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

// The listener stays registered until onLayout returns true
fun View.doOnLayout(onLayout: (View) -> Boolean) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (onLayout(v)) {
                v.removeOnLayoutChangeListener(this)
            }
        }
    })
}

fun View.doOnLongTouch(onLongTouch: () -> Unit) {
    var hasInvoke = false
    val runnable = Runnable {
        onLongTouch()
        hasInvoke = true
    }
    var downX = 0
    var downY = 0
    val slop = ViewConfiguration.get(context).scaledTouchSlop
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                hasInvoke = false
                // The runnable fires after 1000 ms unless up, cancel or a move beyond touch slop
                // removes it first.
                postDelayed(runnable, LONG_TOUCH_TIME)
                downX = event.x.toInt()
                downY = event.y.toInt()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(runnable)
                // A short tap becomes a click, and a fired long touch suppresses the click.
                if (!hasInvoke) performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(runnable)
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) {
                    removeCallbacks(runnable)
                }
            }
        }
        // Consuming every event keeps the view's own onTouchEvent from running, so clicks come
        // only from performClick above.
        true
    }
}

fun View.resize(resWidth: Int, resHeight: Int) {
    // With no layout params nothing changes, and reassigning them requests a new layout.
    layoutParams?.let {
        it.width = resWidth
        it.height = resHeight
        layoutParams = it
    }
}

fun View.setPaddingTop(value: Int) {
    setPaddingRelative(paddingStart, value, paddingEnd, paddingBottom)
}

fun View.setPaddingBottom(value: Int) {
    setPaddingRelative(paddingStart, paddingTop, paddingEnd, value)
}

fun View.setPaddingStart(value: Int) {
    setPaddingRelative(value, paddingTop, paddingEnd, paddingBottom)
}

fun View.setPaddingEnd(value: Int) {
    setPaddingRelative(paddingStart, paddingTop, value, paddingBottom)
}

fun View.setPaddingLeft(value: Int) {
    setPadding(value, paddingTop, paddingRight, paddingBottom)
}

fun View.setPaddingRight(value: Int) {
    setPadding(paddingLeft, paddingTop, value, paddingBottom)
}
