/*
 * Wraps one content view with an optional header on top and a fixed loading footer at the bottom.
 * It turns vertical drags at the content's ends into a refresh or a load-more. detectDrag decides
 * whether a move starts a pull. onTouchEvent then moves the header or translates the content, and
 * on release calls autoRefresh or loadMore. These set isRefreshing or isLoading, which block new
 * pulls until finishRefresh or finishLoadMore. A view-tree scroll listener, registered only while
 * attached, starts a load-more when the scrolling view reaches its end.
 */
package com.dorritra.framework.view.refresh

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ScrollingView
import com.dorritra.framework.R
import com.dorritra.framework.view.refresh.interfaces.OnLoadMoreListener
import com.dorritra.framework.view.refresh.interfaces.OnRefreshListener
import com.dorritra.framework.view.refresh.interfaces.RefreshHeader
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout

/**
 * Pull-to-refresh and load-more around one content view: pulling the content down past the header
 * starts a refresh, pulling it up at the end (or scrolling to the end, with auto load-more) loads
 * more. One of the two runs at a time, until its finish call.
 */
class RefreshView(context: Context) : FrameLayout(context), RefreshLayout {

    /** Told the pulled distance (px) while the content is dragged. */
    fun interface OnTouchEventListener {
        fun onDragging(offset: Int)
    }

    /**
     * Added in init before any content, and kept gone until loadMore shows it.
     */
    private val footer = TextView(context).apply {
        setText(R.string.refresh_loading_more)
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private var header: View? = null
    private var content: View? = null
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var touchListener: OnTouchEventListener? = null

    private var enableRefresh = true
    private var enableLoadMore = false
    private var autoLoadMore = true
    private var overScrollDrag = false
    private var footerTranslationContent = true
    private var overScrollBounce = true

    var isRefreshing = false
        private set
    var isLoading = false
        private set

    private val density = resources.displayMetrics.density
    /**
     * 64 dp in px; this is the halved pull distance that starts a refresh, and half of it starts a
     * load-more.
     */
    private val trigger = 64 * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private var dragging = 0
    private var pulled = 0f
    /**
     * Fires on any scroll in the window, not only scrolls of this content.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { checkAutoLoadMore() }

    init {
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, (48 * density).toInt(), Gravity.BOTTOM))
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // Any child other than the footer or the current header becomes the content, and the
        // latest such child wins. The header and footer are then raised so they draw above it.
        if (child !== footer && child !== header) {
            content = child
            applyOverScrollBounce()
            header?.bringToFront()
            footer.bringToFront()
        }
    }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        refreshListener = listener
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener?) {
        loadMoreListener = listener
    }

    fun setOnTouchListener(listener: OnTouchEventListener?) {
        touchListener = listener
    }

    fun setRefreshHeader(refreshHeader: RefreshHeader) {
        header?.let { removeView(it) }
        val view = refreshHeader.view
        // header is assigned before addView, so the check there treats the new view as the header
        // and not as content.
        header = view
        view.visibility = View.INVISIBLE
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun setEnableRefresh(enabled: Boolean) {
        enableRefresh = enabled
    }

    fun setEnableLoadMore(enabled: Boolean) {
        enableLoadMore = enabled
    }

    /** Loads more on reaching the end of the content, without a pull. */
    fun setEnableAutoLoadMore(enabled: Boolean) {
        autoLoadMore = enabled
    }

    /** Lets the content be dragged past its ends (and spring back) even where nothing would load. */
    fun setEnableOverScrollDrag(enabled: Boolean) {
        overScrollDrag = enabled
    }

    /** Whether the scrolling content glows/bounces at its ends. */
    fun setEnableOverScrollBounce(enabled: Boolean) {
        overScrollBounce = enabled
        applyOverScrollBounce()
    }

    private fun applyOverScrollBounce() {
        // The mode goes on the found scrolling view rather than on this layout; with no content
        // nothing changes.
        scrollTarget()?.overScrollMode = if (overScrollBounce) View.OVER_SCROLL_IF_CONTENT_SCROLLS else View.OVER_SCROLL_NEVER
    }

    fun setEnableNestedScroll(enabled: Boolean) {
        isNestedScrollingEnabled = enabled
    }

    /** Whether the content moves up to make room for the load-more footer. */
    fun setEnableFooterTranslationContent(enabled: Boolean) {
        footerTranslationContent = enabled
    }

    override fun autoRefresh(): Boolean {
        // Refresh and load-more exclude each other, so nothing starts while either runs.
        if (!enableRefresh || isRefreshing || isLoading) return false
        isRefreshing = true
        // Shows the header at the full trigger distance, then tells the listener, and the state
        // stays refreshing until finishRefresh.
        showHeader(trigger)
        refreshListener?.onRefresh(this)
        return true
    }

    override fun finishRefresh() {
        isRefreshing = false
        showHeader(0f)
    }

    override fun finishLoadMore() {
        isLoading = false
        footer.visibility = View.GONE
        content?.translationY = 0f
    }

    private fun loadMore() {
        if (!enableLoadMore || isRefreshing || isLoading) return
        isLoading = true
        footer.visibility = View.VISIBLE
        // Moves the content up by the footer height (48 dp) so the footer does not cover its last
        // rows.
        if (footerTranslationContent) content?.translationY = -footer.layoutParams.height.toFloat()
        loadMoreListener?.onLoadMore(this)
    }

    private fun showHeader(offset: Float) {
        val view = header ?: return
        view.visibility = if (offset > 0) View.VISIBLE else View.INVISIBLE
        // At offset 0 the header sits its full height above the top. With height 120 and offset
        // 60, its lower 60 px show.
        view.translationY = offset - view.height
    }

    /** The view that scrolls inside the content (the content itself when none does). */
    private fun scrollTarget(): View? {
        // Breadth-first, so the shallowest ScrollingView, AbsListView or ScrollView under the
        // content is found first.
        val queue = ArrayDeque<View>()
        content?.let { queue.add(it) }
        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()
            if (view is ScrollingView || view is AbsListView || view is ScrollView) return view
            if (view is ViewGroup) (0 until view.childCount).forEach { queue.add(view.getChildAt(it)) }
        }
        return content
    }

    private fun checkAutoLoadMore() {
        val target = scrollTarget() ?: return
        // Loads only when the target can scroll up but not down, that is, at the end of content
        // taller than the view. Content that cannot scroll at all never auto-loads.
        if (autoLoadMore && !target.canScrollVertically(1) && target.canScrollVertically(-1)) loadMore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDetachedFromWindow()
    }

    /** Starts a drag when the move pulls the content past its top (down) or its end (up). */
    private fun detectDrag(event: MotionEvent) {
        if (isRefreshing || isLoading) return
        val dy = event.y - downY
        val target = scrollTarget()
        // A pull down needs the move past touch slop, refresh or over-scroll drag enabled, and a
        // target that cannot scroll further up. A null target counts as being at its top.
        if (dy > touchSlop && (enableRefresh || overScrollDrag) && target?.canScrollVertically(-1) != true) dragging = 1
        if (dy < -touchSlop && (enableLoadMore || overScrollDrag) && target?.canScrollVertically(1) != true) dragging = -1
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> detectDrag(ev)
        }
        // Once dragging is set, the rest of the gesture is taken from the children and goes to
        // onTouchEvent.
        return dragging != 0 || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A touch no child took still comes here, so a pull starts on empty content too.
        if (dragging == 0 && event.actionMasked == MotionEvent.ACTION_MOVE) detectDrag(event)
        if (dragging == 0) {
            val pullable = enableRefresh || enableLoadMore || overScrollDrag
            // Claiming ACTION_DOWN while any pull is possible makes the later moves arrive here.
            return (pullable && event.actionMasked == MotionEvent.ACTION_DOWN) || super.onTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Half the finger travel in the pull direction, never negative. Moving 200 px down
                // gives 100, and moving back above downY gives 0.
                pulled = ((event.y - downY) * dragging).coerceAtLeast(0f) / 2
                // A downward pull with refresh on moves the header, capped at 1.5 × trigger (96
                // dp). Any other pull translates the content itself up or down.
                if (dragging > 0 && enableRefresh) showHeader(pulled.coerceAtMost(trigger * 1.5f))
                else content?.translationY = pulled * dragging
                touchListener?.onDragging(pulled.toInt())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Release always springs the content back, and for a downward pull it hides the
                // header, before deciding what to start.
                content?.translationY = 0f
                if (dragging > 0) {
                    showHeader(0f)
                    // A refresh needs 128 dp of finger travel (pulled reaching trigger), and a
                    // load-more needs 64 dp. autoRefresh still refuses when refresh is disabled.
                    if (pulled >= trigger) autoRefresh()
                } else if (pulled >= trigger / 2) {
                    loadMore()
                }
                // Resetting here lets the next gesture start fresh in onInterceptTouchEvent.
                dragging = 0
                pulled = 0f
            }
        }
        return true
    }
}
