/*
 * Robolectric tests drive RefreshView with synthetic touch drags and count how often its refresh
 * and load-more listeners fire. Before each test, setUp builds a new view with one child and two
 * counting listeners. pull sends a down, two moves and an up at a fixed x. Each test is then a
 * series of gestures followed by asserts on the counters and on autoRefresh, whose boolean result
 * tells whether a refresh could start.
 */
package com.dorritra.framework.view.refresh

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.view.refresh.interfaces.OnLoadMoreListener
import com.dorritra.framework.view.refresh.interfaces.OnRefreshListener
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class RefreshViewTest {
    private lateinit var view: RefreshView
    private var refreshes = 0
    private var loads = 0

    @Before
    fun setUp() {
        view = RefreshView(ApplicationProvider.getApplicationContext())
        // The view gets one plain child as the content that the drags move.
        view.addView(View(view.context))
        view.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshes++
            }
        })
        view.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loads++
            }
        })
    }

    /** Drags the content by [dy] px (down when positive) and lets go. */
    private fun pull(dy: Float) {
        val time = SystemClock.uptimeMillis()
        // All four events share one timestamp and x = 100, while y starts at 500 and reaches 500 +
        // dy in two equal steps. So pull(400f) moves to 700, then 900, and lets go at 900.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy / 2, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy)
            .forEach { (action, offset) ->
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, 500f + offset, 0))
            }
    }

    @Test
    fun aLongPullDownRefreshesOnceUntilFinished() {
        // The asserts expect a 60 px drag to start nothing and a 400 px drag to start exactly one
        // refresh.
        pull(60f)
        assertEquals(0, refreshes)
        pull(400f)
        assertEquals(1, refreshes)
        // While the first refresh is unfinished, neither another drag nor autoRefresh starts a
        // second one; only finishRefresh opens the way again.
        pull(400f)
        assertFalse(view.autoRefresh())
        assertEquals(1, refreshes)
        view.finishRefresh()
        assertTrue(view.autoRefresh())
        assertEquals(2, refreshes)
    }

    @Test
    fun refreshingCanBeSwitchedOff() {
        view.setEnableRefresh(false)
        pull(400f)
        assertFalse(view.autoRefresh())
        assertEquals(0, refreshes)
    }

    @Test
    fun pullingUpLoadsMoreOnlyWhenEnabledAndNothingElseRuns() {
        // A negative dy drags upward, and load-more stays off until setEnableLoadMore(true).
        pull(-400f)
        assertEquals(0, loads)
        view.setEnableLoadMore(true)
        pull(-400f)
        assertEquals(1, loads)
        assertFalse(view.autoRefresh())
        view.finishLoadMore()
        assertTrue(view.autoRefresh())
        // The refresh that autoRefresh just started is still running, so this pull-up leaves the
        // load count at 1.
        pull(-400f)
        assertEquals(1, loads)
    }
}
