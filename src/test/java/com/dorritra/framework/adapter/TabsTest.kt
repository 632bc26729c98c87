/*
 * Robolectric test of the tab pager: it puts a CusTabLayout above a CusViewPager in a
 * FragmentActivity, wires two PageFragments with titles through the create, setTitles, setFragment
 * and initTabs chain, then reads the tab strip's TextViews and taps the second. PageFragment
 * counts its onResume calls so the test can see the tapped page resumed. The main looper is idled
 * after setup and after the tap so queued fragment and page work runs before the asserts.
 */
package com.dorritra.framework.adapter

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.view.CusTabLayout
import com.dorritra.framework.view.CusViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Minimal page that only counts how often it is resumed.
 */
class PageFragment : Fragment() {
    var resumes = 0

    /**
     * A bare View suffices, since only the lifecycle is watched.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = View(inflater.context)

    override fun onResume() {
        super.onResume()
        resumes++
    }
}

/** The tabbed pager of the home, find, message and profile screens: titled tabs, a tap shows its page and resumes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class TabsTest {
    /**
     * Lists a view and all its descendants depth first, parent before children and children in
     * index order, so the titles come out in tab order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aTappedTabShowsAndResumesItsPage() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tabs = CusTabLayout(activity)
        val pager = CusViewPager(activity).apply { id = View.generateViewId() }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs, LinearLayout.LayoutParams(-1, 120))
            addView(pager, LinearLayout.LayoutParams(-1, 800))
        })
        val pages = listOf(PageFragment(), PageFragment())
        pager.create(activity.supportFragmentManager).setTitles(arrayListOf("推荐", "发现")).setFragment(pages)
            .initTabs(activity, tabs, pager)
        // Runs queued main-thread work so the tabs and pages exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val titles = views(tabs).filterIsInstance<TextView>()
        assertEquals(listOf("推荐", "发现"), titles.map { it.text.toString() })
        // Resume count before the tap; the later check only needs it to rise.
        val before = pages[1].resumes
        titles[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        assertTrue(pages[1].resumes > before)
    }
}
