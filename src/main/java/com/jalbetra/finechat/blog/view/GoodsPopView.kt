/*
 * Shows goods in a two-column grid inside a container that slides vertically through its
 * translationY: it opens to half height and closes when dragged down or tapped above.
 * onInterceptTouchEvent decides who owns a gesture. Upward drags, and drags while the grid is
 * scrolled away from its top, stay with the grid; downward drags past the touch slop move the
 * panel. onTouchEvent then moves the container with the finger, and on release it either animates
 * closed or returns to offset 0, using the fling speed the GestureDetector recorded. Offset
 * changes during drags, opening and closing are passed to the OnViewChangeListener.
 */
package com.jalbetra.finechat.blog.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorritra.framework.utils.ScreenUtil
import com.jalbetra.finechat.R
import com.jalbetra.finechat.blog.adapter.GoodsGridAdapter
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.mine.model.Goods
import com.jalbetra.finechat.mine.model.User
import com.youzan.titan.TitanRecyclerView
import kotlinx.android.synthetic.main.blog_layout_goods_pop.view.*

class GoodsPopView(context: Context) : FrameLayout(context) {
    private lateinit var goodsGridAdapter: GoodsGridAdapter


    companion object {
        fun newInstance(context: Context): GoodsPopView {
            return GoodsPopView(context)
        }
    }

    private var mOnViewChangeListener: OnViewChangeListener? = null
    // At ACTION_DOWN this is set to the touch y minus the container's offset, so y minus lastY is
    // the offset the container should take during a drag.
    private var lastY = 0
    private var hasPullUp = false
    private var hasMove: Boolean = false
    private var touchY: Int = 0
    // This is the vertical fling velocity. It is cleared on ACTION_DOWN in onInterceptTouchEvent,
    // so a fling from an earlier gesture cannot close the panel.
    private var vY: Float = 0.toFloat()
    // This is false when a gesture starts above the container; such a gesture is never dragged and
    // closes the panel on release.
    private var showldHandlerTouch = true
    private var gestureDetector: GestureDetector? = null

    init {
        View.inflate(context, R.layout.blog_layout_goods_pop, this)
        val listener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                vY = velocityY
                return super.onFling(e1, e2, velocityX, velocityY)
            }
        }
        gestureDetector = GestureDetector(context, listener)
        // The context must be a FragmentActivity, or this cast throws.
        goodsGridAdapter = GoodsGridAdapter(BlogVM(), context as FragmentActivity, findViewById(R.id.recyclerView), false)
        // GridLayoutManager extends LinearLayoutManager, which is the type shouldIntercept casts
        // to.
        findViewById<TitanRecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 2)
        findViewById<TitanRecyclerView>(R.id.recyclerView).adapter = goodsGridAdapter
    }


    interface OnViewChangeListener {
        fun onMove(dy: Int)
        fun onClose()
        fun onReset()
    }


    fun setOnViewChangeListener(listener: OnViewChangeListener) {
        this.mOnViewChangeListener = listener
    }


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = (ev.y.toInt() - container.translationY).toInt()
                vY = 0f
                hasPullUp = false
                hasMove = false
                touchY = ev.y.toInt()
                showldHandlerTouch = true
                // A press above the container's top edge is claimed at once. The whole gesture
                // then goes to onTouchEvent, which closes the panel on ACTION_UP.
                if (ev.y < container.translationY) {
                    showldHandlerTouch = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y.toInt() - lastY
                // Once the finger has moved up at all in a gesture, the panel never takes that
                // gesture over, and the grid scrolls instead.
                if (dy < 0) {
                    hasPullUp = true
                }
                if (hasPullUp) {
                    return false
                }
                // If the first item is not fully visible, the grid is scrolled down, so a downward
                // drag scrolls it back instead of moving the panel.
                if (recyclerView != null && !shouldIntercept(recyclerView!!)) {
                    return false
                }
                if (dy > 0 && Math.abs(dy) > ViewConfiguration.get(context).scaledTouchSlop) {
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun shouldIntercept(recyclerView: TitanRecyclerView): Boolean {
        val manager = recyclerView.layoutManager as LinearLayoutManager
        return manager.findFirstCompletelyVisibleItemPosition() == 0
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector?.onTouchEvent(ev)
        val dy: Int
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = (ev.y.toInt() - container.translationY).toInt()
                if (ev.y < container.translationY) {
                    showldHandlerTouch = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (showldHandlerTouch) {
                    // For example, with the container at 400, a press at y 500 gives lastY 100;
                    // moving to y 700 gives dy 600, so the container follows the finger to 600.
                    dy = ev.y.toInt() - lastY
                    if (Math.abs(ev.y - touchY) > ViewConfiguration.get(context).scaledTouchSlop) {
                        hasMove = true
                    }
                    if (dy > 0 && Math.abs(dy) > ViewConfiguration.get(context).scaledTouchSlop) {
                        mOnViewChangeListener?.onMove(dy)
                        container.translationY = dy.toFloat()
                        return true
                    }
                    // Dragging back above the starting point puts the container at offset 0; a
                    // downward drag still inside the slop leaves it unchanged.
                    if (dy <= 0) {
                        mOnViewChangeListener?.onMove(0)
                        container.translationY = 0f
                    }
                }

            }
            MotionEvent.ACTION_UP -> {
                if (showldHandlerTouch) {
                    dy = ev.y.toInt() - lastY
                    if (hasMove) {
                        // The panel closes on a downward fling faster than 600 pixels per second,
                        // or on a drag past a third of the view's height (for example dy 500 when
                        // the height is 1200). Otherwise the container animates back to 0 in 200
                        // ms, and a release without movement changes nothing.
                        if (vY > 600 || dy > height / 3) {
                            animateClose()
                        } else {
                            val animate = ObjectAnimator.ofFloat(container, "translationY", 0f)
                            animate.duration = 200
                            animate.start()
                        }
                    }
                } else {
                    animateClose()
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    fun animateOpen() {
        // Before layout the height is 0, so the screen height minus the status bar is used
        // instead; in that case the context must be an Activity.
        val finalDy = if (height > 0)
            height.toFloat()
        else
            (ScreenUtil.getScreenHeight(context) - ScreenUtil.getStatusBarHeight(context as Activity)).toFloat()
        // The container starts fully below the view and stops halfway, for example from 1600 to
        // 800, and the final offset is then reported.
        val animate = ObjectAnimator.ofFloat(container, "translationY", finalDy, (finalDy / 2))
        animate.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                mOnViewChangeListener?.onMove(container.translationY.toInt())
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        animate.setDuration(250).start()
    }

    private fun animateClose() {
        val animate = ObjectAnimator.ofFloat(container, "translationY", height.toFloat())
        animate.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                mOnViewChangeListener?.onClose()
                // This runs after onClose so the container is back at offset 0 when the view is
                // shown again.
                container.translationY = 0f
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        // The offset is reported on every frame so the listener can follow the close.
        animate.addUpdateListener { mOnViewChangeListener?.onMove(container.translationY.toInt()) }
        animate.setDuration(200).start()
    }

    fun setData(user: User, list: List<Goods>) {
        this.goodsGridAdapter.setUser(user)
        this.goodsGridAdapter.setData(list)
    }


}
