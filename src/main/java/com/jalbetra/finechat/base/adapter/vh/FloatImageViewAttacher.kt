/*
 * Takes over the image's touch handling and, when zoomable, turns a pinch into listener calls
 * instead of zooming the image. onStart comes at pinch start, onScaleChange and onDrag at each
 * scale step, and onCancel at release. A long press outside a pinch goes to the long-click
 * listener. While zoomable, every touch is consumed.
 */
package com.jalbetra.finechat.base.adapter.vh

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

/** Reports a pinch on an inline image (start, scale, focus drag, release) instead of zooming the image itself. */
class FloatImageViewAttacher(private val imageView: ImageView, private val zoomable: Boolean) : View.OnTouchListener {

    interface OnScaleDragChangeListener {
        fun onScaleChange(scaleFactor: Float, focusX: Float, focusY: Float)
        fun onDrag(dx: Float, dy: Float)
        fun onStart()
        fun onCancel()
    }

    private var allowParentInterceptOnEdge = true
    private var listener: OnScaleDragChangeListener? = null
    private var longClickListener: View.OnLongClickListener? = null
    private var scaling = false
    private var lastFocusX = 0f
    private var lastFocusY = 0f

    private val scaleDetector = ScaleGestureDetector(imageView.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaling = true
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            listener?.onStart()
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            listener?.onScaleChange(detector.scaleFactor, detector.focusX, detector.focusY)
            // The drag is the focus point's move since the last step, so the drags add up to the
            // focus's total travel.
            listener?.onDrag(detector.focusX - lastFocusX, detector.focusY - lastFocusY)
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            return true
        }
    })

    private val gestureDetector = GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            longClickListener?.onLongClick(imageView)
        }
    })

    init {
        imageView.setOnTouchListener(this)
    }

    fun setAllowParentInterceptOnEdge(allow: Boolean) {
        allowParentInterceptOnEdge = allow
    }

    fun setOnLongClickListener(l: View.OnLongClickListener) {
        longClickListener = l
    }

    fun setOnScaleDragChangeListener(l: OnScaleDragChangeListener) {
        listener = l
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!zoomable) return false
        // With two or more pointers and edge interception off, the parent is asked not to
        // intercept, so a scrolling parent cannot take the pinch.
        if (event.pointerCount > 1 && !allowParentInterceptOnEdge) v.parent?.requestDisallowInterceptTouchEvent(true)
        scaleDetector.onTouchEvent(event)
        // Gesture detection is skipped during a pinch so a long press cannot fire mid-pinch.
        if (!scaling) gestureDetector.onTouchEvent(event)
        val action = event.actionMasked
        // The pinch ends only on the last finger up or a cancel; lifting one of two fingers keeps
        // scaling true.
        if (scaling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            scaling = false
            listener?.onCancel()
        }
        return true
    }
}
