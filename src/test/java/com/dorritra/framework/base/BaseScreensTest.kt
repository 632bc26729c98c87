/*
 * Robolectric tests of the base activity and fragment screens. ListActivity adds to a container
 * FrameLayout whatever setView returns for the default tips layout and counts onRefresh calls,
 * while ListFragment returns setView's result as its own view. The tests check that this content
 * is a RefreshView still holding the tips layout, that a title set through the activity's tab view
 * or through the fragment shows in the title bar's top view, and that a post on the LiveEventBus
 * REFRESH channel reaches onRefresh once the looper is idled.
 */
package com.dorritra.framework.base

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.R
import com.dorritra.framework.view.refresh.RefreshView
import com.dorritra.framework.view.refresh.interfaces.RefreshLayout
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class ListActivity : BaseActivity() {
    /**
     * Counts refresh callbacks for the event test.
     */
    var refreshes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same container later hosts the fragment in the third test.
        val root = FrameLayout(this).apply { id = R.id.container }
        setContentView(root)
        // setView's result is the container's only child, which the first test reads back at index
        // 0.
        root.addView(setView(R.layout.default_comm_tips, true, root))
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshes++
    }
}

class ListFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        setView(R.layout.default_comm_tips, true, true, container)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BaseScreensTest {

    /**
     * Searches the direct children of the title bar's top view for one showing this title and
     * returns null when none does; every child is cast to TextView.
     */
    private fun titleShown(activity: BaseActivity): String? {
        val top = activity.mTabView.getTopView() as ViewGroup
        return (0 until top.childCount).map { (top.getChildAt(it) as TextView).text.toString() }.firstOrNull { it == "动态" }
    }

    @Test
    fun activityComesUpWithItsRefreshViewAndTitleBar() {
        val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(R.id.container).getChildAt(0)
        assertTrue(content is RefreshView)
        assertNotNull(content.findViewById<View>(R.id.defaultCommExceptionTxt))
        activity.mTabView.setTitle("动态")
        assertEquals("动态", titleShown(activity))
    }

    @Test
    fun theRefreshEventRefreshesTheList() {
        val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        LiveEventBus.get<Any>(BaseActivity.REFRESH).post("refresh")
        // The event is delivered through the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.refreshes)
    }

    @Test
    fun fragmentComesUpInARefreshViewAndTitlesTheBar() {
        val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        val fragment = ListFragment()
        // commitNow runs the transaction at once so the fragment's view exists for the next line.
        activity.supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNow()
        assertTrue(fragment.requireView() is RefreshView)
        fragment.setTitle("动态")
        assertEquals("动态", titleShown(activity))
    }
}
