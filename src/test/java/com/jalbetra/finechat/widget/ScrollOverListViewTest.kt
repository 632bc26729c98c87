/*
 * Tests ScrollOverListView's pull-to-refresh and load-more by counting their callbacks. list
 * builds a three-row list with a header in a plain activity, with a listener that only counts.
 * pull drives it with made-up touches, and settle lets the header's slide finish. A refresh or a
 * load must fire once and stay blocked until refreshComplete or loadMoreComplete clears it.
 */
package com.jalbetra.finechat.widget

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import com.dorritra.framework.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The pull-to-refresh list of the chat history and friend lists: one refresh per pull, one load per footer tap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class ScrollOverListViewTest {
    /**
     * JUnit makes a new instance for each test, so both counters start at zero.
     */
    private var refreshes = 0
    private var loads = 0

    private fun list(): ScrollOverListView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return ScrollOverListView(activity).also {
            it.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("甲", "乙", "丙"))
            it.setOnPullDownListener(object : ScrollOverListView.OnPullDownListener {
                override fun onRefresh() { refreshes++ }
                override fun onMore() { loads++ }
            })
            it.setShowHeader()
            activity.setContentView(it)
            // Idling lays the list out, so the header exists before touches arrive.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Drags down from the top by [dy] px and lets go; then lets the header's slide run. */
    private fun pull(list: ScrollOverListView, dy: Int) {
        val t = SystemClock.uptimeMillis()
        var y = 10f
        // All events share one timestamp; y moves in 10 equal steps, so dy 40 goes from 10 to 50
        // in 4 px steps.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, y, 0))
        repeat(10) {
            y += dy / 10f
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50f, y, 0))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50f, y, 0))
        settle()
    }

    /**
     * 20 rounds give 1 s of looper time and about 0.5 s of wall time.
     */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(25)   // the header slides by the wall clock
    }

    @Test
    fun aPullPastTheHeaderRefreshesOnceUntilComplete() {
        val list = list()
        // A 40 px pull does not pass the header, so nothing refreshes and the state stays DONE.
        pull(list, 40)
        assertEquals(0, refreshes)
        assertEquals(ScrollOverListView.DONE, list.currentState)
        pull(list, 1000)
        assertEquals(1, refreshes)
        assertEquals(ScrollOverListView.REFRESHING, list.currentState)
        // While REFRESHING, neither another pull nor update2RefreshStatus calls onRefresh again.
        pull(list, 1000)
        list.update2RefreshStatus()
        settle()
        assertEquals(1, refreshes)
        list.refreshComplete()
        settle()
        assertEquals(ScrollOverListView.DONE, list.currentState)
        // Once refreshComplete has run, update2RefreshStatus starts a refresh from code.
        list.update2RefreshStatus()
        settle()
        assertEquals(2, refreshes)
    }

    @Test
    fun theFooterLoadsMoreOncePerTapUntilTheLoadCompletes() {
        val list = list()
        list.setShowFooter()
        val adapter = list.adapter as HeaderViewListAdapter
        // After setShowFooter, the footer is the adapter's last item.
        val footer = adapter.getView(adapter.count - 1, null, list)
        footer.performClick()
        // A second tap before loadMoreComplete does not load again.
        footer.performClick()
        assertEquals(1, loads)
        list.loadMoreComplete()
        footer.performClick()
        assertEquals(2, loads)
    }
}
