/*
 * Puts a RecyclerView with a vertical LinearLayoutManager and a PagerSnapHelper inside a
 * FrameLayout, so each fling settles on exactly one page. When scrolling goes idle, or when a
 * child attaches while nothing is selected, selectCurrent asks the snap helper for the settled
 * view and tells the adapter once for each new position. Touch handling takes over a vertical drag
 * only when the list cannot scroll further that way. It then shifts the list by half the drag, and
 * a release past the threshold either starts a refresh (downward pull) or calls onLoading (upward
 * pull). setAdapter and scrollToPosition clear selected so that the next settled page is reported
 * again.
 */
package com.jalbetra.finechat.video.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list with one full page per video. Pulling down at the first page refreshes, pulling
 * up at the last page loads more; the adapter is told each page that settles on screen.
 */
class VideoPlayRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * onStartPullDown fires when a downward pull begins, onRefreshing comes from autoRefresh,
     * onResetFinished fires only when cancelRefresh ends an active refresh, and onLoading fires
     * when an upward pull is released past the threshold.
     */
    interface Listener {
        fun onLoading()
        fun onRefreshing()
        fun onStartPullDown()
        fun onResetFinished()
    }

    val recyclerView = RecyclerView(context)
    private val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    private val snapHelper = PagerSnapHelper()
    private val header = ProgressBar(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The threshold is 80 dp in px, but it is compared with offset, which is half the finger
     * travel. At density 2 it is 160 px, so the finger has to move more than 320 px.
     */
    private val threshold = 80 * resources.displayMetrics.density
    private var adapter: VideoPlayAdapter<*>? = null
    private var listener: Listener? = null
    /**
     * NO_POSITION means nothing has been reported yet, so the next settled page is reported
     * whatever its position.
     */
    private var selected = RecyclerView.NO_POSITION
    private var refreshing = false
    private var downY = 0f
    /** 1 while pulling down at the top, -1 while pulling up at the bottom. */
    private var pulling = 0

    init {
        recyclerView.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(recyclerView)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        header.visibility = View.GONE
        addView(header, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL).apply {
            topMargin = (80 * resources.displayMetrics.density).toInt()
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only an idle state is acted on, so pages that scroll past during a fling are
                // never reported.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) selectCurrent()
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Posted so that layout finishes before findSnapView looks for the settled child.
                // This covers the first pages after setAdapter or scrollToPosition.
                if (selected == RecyclerView.NO_POSITION) recyclerView.post { selectCurrent() }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    fun setAdapter(adapter: VideoPlayAdapter<*>) {
        this.adapter = adapter
        // Cleared so that the new adapter's first page is reported even when it sits at the same
        // position as the old one.
        selected = RecyclerView.NO_POSITION
        recyclerView.adapter = adapter
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun scrollToPosition(position: Int) {
        recyclerView.scrollToPosition(position)
        // The jump does not pass through a settling scroll, so the reset together with the posted
        // call reports the new page after layout.
        selected = RecyclerView.NO_POSITION
        recyclerView.post { selectCurrent() }
    }

    fun smoothScrollToPosition(position: Int) {
        // The page is reported by the idle scroll state once the smooth scroll ends.
        recyclerView.smoothScrollToPosition(position)
    }

    fun autoRefresh() {
        refreshing = true
        header.visibility = View.VISIBLE
        listener?.onRefreshing()
    }

    fun cancelRefresh() {
        // Guards against calling onResetFinished when no refresh is running.
        if (!refreshing) return
        refreshing = false
        header.visibility = View.GONE
        listener?.onResetFinished()
    }

    private fun selectCurrent() {
        // Returns null when the list has no children; then nothing is reported.
        val view = snapHelper.findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(view)
        // If the same page settles again, it is not reported a second time.
        if (position != selected) {
            selected = position
            adapter?.onPageSelected(position, view)
        }
    }

    /** Starts a pull when the list cannot scroll further in the drag's direction. */
    private fun startPull(ev: MotionEvent): Boolean {
        // A pull that has already started holds for the rest of the gesture. While refreshing, no
        // new pull can start.
        if (pulling != 0 || refreshing) return pulling != 0
        val dy = ev.y - downY
        // A positive dy means the finger moved down. canScrollVertically(-1) is false only at the
        // top. touchSlop keeps small jitters from starting a pull.
        if (dy > touchSlop && !recyclerView.canScrollVertically(-1)) {
            pulling = 1
            listener?.onStartPullDown()
        } else if (dy < -touchSlop && !recyclerView.canScrollVertically(1)) {
            pulling = -1
        }
        // Returning true from onInterceptTouchEvent takes the rest of the gesture away from the
        // RecyclerView and sends it to onTouchEvent.
        return pulling != 0
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                pulling = 0
            }
            // Moves are intercepted only once a pull starts; otherwise the RecyclerView scrolls as
            // usual.
            MotionEvent.ACTION_MOVE -> return startPull(ev)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The list follows half the drag: a 300 px move gives an offset of 150.
        val offset = (ev.y - downY) / 2
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                pulling = 0
            }
            MotionEvent.ACTION_MOVE -> if (startPull(ev)) {
                // The offset is clamped so that a downward pull never moves the list up, and an
                // upward pull never moves it down.
                recyclerView.translationY = if (pulling == 1) offset.coerceAtLeast(0f) else offset.coerceAtMost(0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // At density 2, an offset of 200 is over 160 and starts a refresh.
                if (pulling == 1 && offset > threshold) autoRefresh()
                if (pulling == -1 && -offset > threshold) listener?.onLoading()
                // The list always springs back, even while a refresh keeps the header visible.
                recyclerView.animate().translationY(0f).start()
                pulling = 0
            }
        }
        return true
    }
}
