package com.jalbetra.finechat.home.ball.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.jalbetra.finechat.home.ball.adapter.PlanetAdapter
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A slowly turning sphere of planets from a PlanetAdapter; a drag turns it by hand. Nearer planets
 * are drawn larger and more opaque.
 */
class SoulPlanetsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private var adapter: PlanetAdapter? = null
    private var points = emptyArray<FloatArray>()
    private var angleX = 0.0
    private var angleY = 0.0
    private var lastX = 0f
    private var lastY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val spin = object : Runnable {
        override fun run() {
            angleY += 0.005
            requestLayout()
            postDelayed(this, 16)
        }
    }

    fun setAdapter(adapter: PlanetAdapter) {
        this.adapter = adapter
        adapter.onDataChanged = { fill() }
        fill()
    }

    private fun fill() {
        val adapter = adapter ?: return
        removeAllViews()
        val n = adapter.getCount()
        // Fibonacci sphere: n points spread evenly over the unit sphere.
        points = Array(n) { i ->
            val phi = acos(1 - 2 * (i + 0.5) / n)
            val theta = Math.PI * (1 + sqrt(5.0)) * i
            floatArrayOf((cos(theta) * sin(phi)).toFloat(), (sin(theta) * sin(phi)).toFloat(), cos(phi).toFloat())
        }
        for (i in 0 until n) addView(adapter.getView(context, i, this))
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cx = (r - l) / 2f
        val cy = (b - t) / 2f
        val radius = minOf(cx, cy) * 0.75f
        val cosX = cos(angleX); val sinX = sin(angleX); val cosY = cos(angleY); val sinY = sin(angleY)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val p = points.getOrNull(i) ?: continue
            val x1 = p[0] * cosY + p[2] * sinY
            val z1 = -p[0] * sinY + p[2] * cosY
            val y2 = p[1] * cosX - z1 * sinX
            val z2 = p[1] * sinX + z1 * cosX
            val depth = ((z2 + 1) / 2).toFloat()
            val left = (cx + x1 * radius - child.measuredWidth / 2f).toInt()
            val top = (cy + y2 * radius - child.measuredHeight / 2f).toInt()
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            child.scaleX = 0.6f + 0.4f * depth
            child.scaleY = child.scaleX
            child.alpha = 0.4f + 0.6f * depth
            child.translationZ = depth
            val popularity = adapter?.getPopularity(i)?.coerceIn(0, 9) ?: 0
            adapter?.onThemeColorChanged(child, Color.HSVToColor(floatArrayOf(220f, 0.2f + popularity * 0.08f, 0.5f + 0.5f * depth)))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postDelayed(spin, 16)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(spin)
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            lastX = ev.x
            lastY = ev.y
        }
        return ev.action == MotionEvent.ACTION_MOVE && (abs(ev.x - lastX) > touchSlop || abs(ev.y - lastY) > touchSlop)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE) {
            angleY += (event.x - lastX) / width.coerceAtLeast(1) * Math.PI
            angleX += (event.y - lastY) / height.coerceAtLeast(1) * Math.PI
            requestLayout()
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}
