/*
 * Lets the user position a bitmap under a fixed crop frame and renders the framed area to a new
 * bitmap. setImage stores the picture and aspect, and layoutFrame (also run on every size change)
 * centres a frame of that aspect and fits the picture to cover it. Drags and pinches post
 * translations and scales onto the shared imageMatrix, and each is followed by keepFrameCovered,
 * which pulls the picture back over the frame. onDraw paints the picture through that matrix and
 * dims the area outside the frame; crop reuses the same matrix, shifted and scaled from frame to
 * output coordinates.
 */
package com.ralrafen.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a picture under a crop frame (rectangle or circle) of a given aspect; the picture is dragged
 * and pinched under the frame, which it always covers; [crop] cuts out the framed part.
 */
class CropImageView(context: Context) : View(context) {
    enum class Style { RECTANGLE, CIRCLE }

    /**
     * Null until setImage; layout, drawing and covering do nothing while it is null, and crop
     * needs it set first.
     */
    private var bitmap: Bitmap? = null
    private var style = Style.RECTANGLE
    /**
     * Frame width divided by frame height.
     */
    private var aspect = 1f
    /**
     * Maps bitmap pixels to view coordinates; drawing, gestures and crop all read or change this
     * one matrix.
     */
    private val imageMatrix = Matrix()
    /**
     * The crop frame in view coordinates; only layoutFrame sets it.
     */
    private val frame = RectF()
    /**
     * Translucent black laid over everything outside the frame.
     */
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        // One density-independent pixel wide.
        strokeWidth = resources.displayMetrics.density
    }
    /**
     * Last pointer position, so each move applies only the delta since the previous event.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales about the pinch focus so the point under the fingers stays put, then
            // re-clamps so a zoom-out cannot uncover the frame.
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            keepFrameCovered()
            return true
        }
    })

    /** Shows [image] under a frame of [aspectX]:[aspectY] in [style]. */
    fun setImage(image: Bitmap, aspectX: Int, aspectY: Int, style: Style) {
        bitmap = image
        this.style = style
        // For 16:9 this gives about 1.78; a zero or negative side falls back to a square frame.
        aspect = if (aspectX > 0 && aspectY > 0) aspectX.toFloat() / aspectY else 1f
        layoutFrame()
    }

    /**
     * A resize re-centres the frame and resets the picture's position and zoom, discarding any
     * drag or pinch.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layoutFrame()

    private fun layoutFrame() {
        // Needs both a picture and a measured size, so whichever of setImage and the first size
        // change comes second does the layout.
        val image = bitmap ?: return
        if (width == 0 || height == 0) return
        // The frame takes 80% of the view along whichever side limits it first: a 1000x2000 view
        // at aspect 2 gives width min(800, 3200) = 800 and height 400.
        val frameWidth = min(width * 0.8f, height * 0.8f * aspect)
        val frameHeight = frameWidth / aspect
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2)
        // The larger ratio makes the picture cover the frame in both directions: a 1600x400 image
        // for an 800x400 frame gets max(0.5, 1.0) = 1.0 and overflows sideways.
        val scale = max(frame.width() / image.width, frame.height() / image.height)
        imageMatrix.setScale(scale, scale)
        // Centres the scaled picture on the frame.
        imageMatrix.postTranslate(frame.centerX() - image.width * scale / 2, frame.centerY() - image.height * scale / 2)
        invalidate()
    }

    /** Moves and scales the picture back so that it covers the frame. */
    private fun keepFrameCovered() {
        val image = bitmap ?: return
        // The picture's current bounds in view coordinates.
        val bounds = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
        imageMatrix.mapRect(bounds)
        // mapRect overwrites bounds in place, so after growing they are rebuilt from the raw
        // bitmap size and mapped again.
        if (bounds.width() < frame.width() || bounds.height() < frame.height()) {
            // Grows about the frame centre just enough to cover it: bounds 600x300 against an
            // 800x400 frame give grow = max(1.33, 1.33).
            val grow = max(frame.width() / bounds.width(), frame.height() / bounds.height())
            imageMatrix.postScale(grow, grow, frame.centerX(), frame.centerY())
            bounds.set(0f, 0f, image.width.toFloat(), image.height.toFloat())
            imageMatrix.mapRect(bounds)
        }
        // Once the picture is at least as big as the frame, at most one edge per axis can leave a
        // gap, and the shift closes it exactly: left at 120 with frame left at 100 moves by -20.
        val dx = if (bounds.left > frame.left) frame.left - bounds.left else if (bounds.right < frame.right) frame.right - bounds.right else 0f
        val dy = if (bounds.top > frame.top) frame.top - bounds.top else if (bounds.bottom < frame.bottom) frame.bottom - bounds.bottom else 0f
        imageMatrix.postTranslate(dx, dy)
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event first so pinches are tracked whatever the drag
        // branch does.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When a finger lifts, tracking moves to a finger still down, so the next
                // one-finger move does not jump; index 0 lifting leaves index 1, any other leaves
                // index 0.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
            // Pans only with one finger and no pinch in progress, so a pinch does not also drag.
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                keepFrameCovered()
            }
        }
        // Claiming every event keeps the later move and up events coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap ?: return
        canvas.drawBitmap(image, imageMatrix, null)
        // The frame's outline, a circle or a rectangle depending on style.
        val hole = Path().apply {
            if (style == Style.CIRCLE) addOval(frame, Path.Direction.CW) else addRect(frame, Path.Direction.CW)
        }
        val dim = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            // Whole view minus the hole, so only the outside is dimmed.
            op(hole, Path.Op.DIFFERENCE)
        }
        canvas.drawPath(dim, dimPaint)
        canvas.drawPath(hole, borderPaint)
    }

    /** The framed part at [outX] x [outY] px (the frame's size when 0), masked to the circle when [circle]. */
    fun crop(outX: Int, outY: Int, circle: Boolean): Bitmap {
        val image = bitmap!!
        // A non-positive output size falls back to the frame's size in view pixels.
        val width = if (outX > 0) outX else frame.width().toInt()
        val height = if (outY > 0) outY else frame.height().toInt()
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Moves the frame's corner to the origin and stretches the frame onto the output: a
        // 400x400 frame cut to 200x200 scales by 0.5.
        val toOutput = Matrix(imageMatrix).apply {
            postTranslate(-frame.left, -frame.top)
            postScale(width / frame.width(), height / frame.height())
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The mask follows the circle argument, not the frame's style.
        if (circle) {
            // An opaque oval is drawn first and SRC_IN keeps bitmap pixels only where it lies, so
            // the corners stay transparent.
            canvas.drawOval(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(image, toOutput, paint)
        return result
    }
}
