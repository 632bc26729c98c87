/*
 * A RecyclerView that reports a press held for 600 ms without moving beyond the touch slop,
 * passing the down coordinates to a listener. Both touch methods track the gesture: down records
 * the position and posts runnable, while movement past the slop, up or cancel removes it. Once
 * runnable has run, longTouchTrigger makes both methods consume the rest of the gesture and stop
 * the parent from intercepting. The flag is reset on the next down.
 */
package com.jalbetra.finechat.find.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.youzan.titan.TitanRecyclerView

class LongTouchTitanView(context: Context, attrs: AttributeSet) : TitanRecyclerView(context, attrs) {

    private var onLongTouchListener: OnLongTouchListener? = null

    fun setOnLongTouchListener(onLongTouchListener: OnLongTouchListener) {
        this.onLongTouchListener = onLongTouchListener
    }

    private var downX = 0
    private var downY = 0
    private var longTouchTrigger = false
    /**
     * The system distance in pixels a finger may drift before the touch counts as movement.
     */
    private val scaledTouchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    // Posted on touch down; runs if the finger stays within the touch slop long enough
    val runnable = Runnable {
        onLongTouchListener?.onLongTouch(downX, downY)
        longTouchTrigger = true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                longTouchTrigger = false
                downX = event.x.toInt()
                downY = event.y.toInt()
                // Removing first ensures at most one pending long-touch check per gesture.
                removeCallbacks(runnable)
                postDelayed(runnable, 600)
            }
            MotionEvent.ACTION_MOVE -> {
                val moveY = Math.abs(event.y - downY)
                val moveX = Math.abs(event.x - downX)
                // For example, with a 24px slop, a down at (100, 200) and a move to (110, 230)
                // give moveY = 30, which cancels the pending check.
                if (moveX > scaledTouchSlop || moveY > scaledTouchSlop) {
                    removeCallbacks(runnable)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(runnable)
            }
        }

        // Returning true takes the gesture from child views. They get a cancel, and further events
        // go to onTouchEvent instead of item clicks.
        if (longTouchTrigger) {
            parent.requestDisallowInterceptTouchEvent(true)
            return true
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_DOWN has no branch here because the ViewGroup passes each down through
        // onInterceptTouchEvent, where the position is recorded.
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                val moveY = Math.abs(event.y - downY)
                val moveX = Math.abs(event.x - downX)
                if (moveX > scaledTouchSlop || moveY > scaledTouchSlop) {
                    removeCallbacks(runnable)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(runnable)
            }
        }
        // Consuming the event keeps the superclass from scrolling or flinging while the long touch
        // continues.
        if (longTouchTrigger) {
            parent.requestDisallowInterceptTouchEvent(true)
            return true
        }
        return super.onTouchEvent(event)
    }

    interface OnLongTouchListener {
        fun onLongTouch(downX: Int, downY: Int)
    }
}
