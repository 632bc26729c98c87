/*
 * Makes a view that lives in a WindowManager window draggable, and snaps it to the nearest
 * horizontal screen edge on release. init installs the helper as the view's touch listener.
 * onTouch records the finger and window start positions on ACTION_DOWN and moves the window by the
 * raw finger offset once the touch slop is passed. On ACTION_UP it either treats a short,
 * motionless touch as a click or calls moveToFitLocation, which animates layoutParams.x and
 * reports to the optional OnLocationListener. isclick and isMove are cleared on each ACTION_DOWN.
 */
package com.jalbetra.finechat.rtc.widget

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import com.dorritra.framework.extension.windowService
import com.dorritra.framework.utils.ScreenUtil

/**
 * 悬浮窗帮助类
 */
class FloatViewHelper : View.OnTouchListener {
    /**
     * Optional and may stay null, so each callback is invoked with a safe call.
     */
    private var onLocationListener: OnLocationListener? = null

    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Window position at ACTION_DOWN; each move sets the position from these plus the total finger
     * offset, not incrementally.
     */
    private var mStartX = 0
    private var mStartY = 0
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN.
     */
    private var mTouchStartX = 0f
    private var mTouchStartY = 0f
    /**
     * Becomes true only in the ACTION_UP branch and drives the performClick call after the when
     * block.
     */
    private var isclick = false
    private var isMove = false

    fun init(view: View, locationListener: OnLocationListener? = null) {
        view.setOnTouchListener(this)
        onLocationListener = locationListener
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val context = v.context
        val layoutParams = v.layoutParams as WindowManager.LayoutParams
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startTime = System.currentTimeMillis()
                mTouchStartX = event.rawX
                mTouchStartY = event.rawY
                mStartX = layoutParams.x
                mStartY = layoutParams.y
                isclick = false
                isMove = false
            }
            MotionEvent.ACTION_MOVE -> {
                val mTouchCurrentX = event.rawX
                val mTouchCurrentY = event.rawY
                val viewConfiguration = ViewConfiguration.get(context)
                val touchSlop = viewConfiguration.scaledTouchSlop
                val offsetX = mTouchCurrentX - mTouchStartX
                val offsetY = mTouchCurrentY - mTouchStartY
                val absX = Math.abs(offsetX)
                val absY = Math.abs(offsetY)
                // Ignores jitter within the system touch slop. Example: slop 16 px, finger 10 px
                // right → no update; at 20 px the window goes to mStartX + 20, so the first slop
                // pixels are not lost.
                if (absX > touchSlop || absY > touchSlop) {
                    layoutParams.x = mStartX + offsetX.toInt()
                    layoutParams.y = mStartY + offsetY.toInt()
                    context.windowService().updateViewLayout(v, layoutParams)
                    // onStartMove fires only on the first update past the slop in each gesture.
                    if (!isMove) {
                        // 开始移动
                        onLocationListener?.onStartMove()
                    }
                    isMove = true
                }
            }
            MotionEvent.ACTION_UP -> {
                endTime = System.currentTimeMillis()
                if (!isMove) {
                    // A touch that never passed the slop counts as a click only if it lasted at
                    // most 500 ms; held 700 ms without moving, it is not a click and snaps
                    // instead.
                    isclick = endTime - startTime <= 500
                }
                if (!isclick) {
                    moveToFitLocation(v, layoutParams)
                }
            }
            else -> {
            }
        }
        if (isclick) {
            v.performClick()
        }
        // Consumes every event so the view keeps receiving the MOVE and UP events of the gesture.
        return true
    }

    private fun moveToFitLocation(v: View, layoutParams: WindowManager.LayoutParams) {
        val context = v.context
        val screenWidth = ScreenUtil.getScreenWidth(context)
        // Side is chosen by the window's left x against half the screen width. Example: width
        // 1080, x 500 → animate to 0; x 600 → animate to 1080 minus the view width. Both
        // animations last 200 ms.
        if (layoutParams.x < screenWidth / 2) {
            ValueAnimator.ofInt(layoutParams.x, 0).apply {
                this.duration = 200
                start()
                addUpdateListener { anim: ValueAnimator ->
                    if (v.isAttachedToWindow) {
                        layoutParams.x = anim.animatedValue as Int
                        context.windowService().updateViewLayout(v, layoutParams)
                        // 移动到左边
                        onLocationListener?.onLocateLeft()
                    }
                }
            }
        } else {
            ValueAnimator.ofInt(layoutParams.x, screenWidth - v.width).apply {
                this.duration = 200
                start()
                addUpdateListener { anim: ValueAnimator ->
                    if (v.isAttachedToWindow) {
                        layoutParams.x = anim.animatedValue as Int
                        context.windowService().updateViewLayout(v, layoutParams)
                        // 移动到右边
                        onLocationListener?.onLocateRight()
                    }
                }
            }
        }
    }

    /**
     * Receives callbacks only if passed to init; AudioFloatView and VideoFloatView pass none.
     */
    interface OnLocationListener {
        // 开始移动
        fun onStartMove()
        // 移动到左边
        fun onLocateLeft()
        // 移动到右边
        fun onLocateRight()
    }
}
