/*
 * These tests check CommonFragmentActivity and StartFragmentActivity, the two activities that host
 * a fragment named by an extra, and the web page fragment used for the creator application. A host
 * is started either through CommonFragmentActivity.Launcher or from a hand-built Intent. Its title
 * is read from the shared title bar through title(), and the fragment it holds is found through
 * shown(). The creator test goes one level deeper, into the child fragment's WebView and the
 * JavaScript bridge registered on it.
 */
package com.jalbetra.finechat.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.ui.CommonFragmentActivity
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.base.webview.BaseWebViewFragment
import com.jalbetra.finechat.login.ui.PhoneBindingFragment
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.mine.ui.PrivateFragment
import com.jalbetra.finechat.user.ui.ClearCacheFragment
import com.jalbetra.finechat.user.ui.CreatorApplyFragment
import com.jalbetra.finechat.user.ui.CreatorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The fragment hosts (CommonFragmentActivity, StartFragmentActivity, their title bar) and the web page fragment. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HostTest {
    /**
     * This returns null when the title bar is not visible. A null result therefore means no title
     * bar is shown, which differs from an empty title.
     */
    private fun FragmentActivity.title(): String? =
        findViewById<View>(R.id.baseTitleBar).takeIf { it.visibility == View.VISIBLE }
            ?.findViewById<TextView>(R.id.tv_title_bar_content)?.text?.toString()

    /**
     * The reified type parameter lets filterIsInstance check the class at runtime. The result is
     * the first matching fragment, or null if there is none.
     */
    private inline fun <reified F> FragmentActivity.shown(): F? =
        supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull()

    /**
     * A Launcher with a title shows it in the bar above the fragment. A Launcher without a title
     * hides the bar. The binding fragment's skip flag comes through as an argument and takes over
     * the back press.
     */
    @Test
    fun commonHostShowsItsFragmentUnderItsTitleAndAsksItOnBack() {
        val app = Backend.startApp()
        Backend.signIn("13800050201")
        // as the settings screen opens "隐私"
        CommonFragmentActivity.Launcher(app).setTitle(app.getString(R.string.app_private))
            .setFragmentCls(PrivateFragment::class.java).newTask().launch()
        // newTask().launch() starts the activity from the application, so the Intent is taken from
        // the application shadow and then built by Backend.launch.
        val titled = Backend.launch(shadowOf(app).nextStartedActivity) as FragmentActivity
        assertEquals(app.getString(R.string.app_private), titled.title())
        assertTrue(titled.shown<PrivateFragment>()!!.isResumed)
        (titled as CommonFragmentActivity).statusBarColorSameActionBar()
        // After statusBarColorSameActionBar, the window's status bar must have the bg_main color.
        assertEquals(ContextCompat.getColor(app, R.color.bg_main), titled.window.statusBarColor)

        // as the login screen sends a new user to bind a phone, skippable
        CommonFragmentActivity.Launcher(titled).setFragmentCls(PhoneBindingFragment::class.java)
            .setBoolean("EXTRA_SHOW_SKIP", true).launch()
        // This time the launch is made from titled, so Backend.follow(titled) picks up the new
        // activity.
        val binding = Backend.follow(titled) as CommonFragmentActivity
        val fragment = binding.shown<PhoneBindingFragment>()!!
        // The value set through setBoolean must reach the fragment's arguments under the same key.
        assertTrue(fragment.requireArguments().getBoolean("EXTRA_SHOW_SKIP"))
        assertEquals(null, binding.title())
        assertEquals(View.VISIBLE, binding.findViewById<View>(R.id.btn_skip).visibility)
        binding.onBackPressed()   // the fragment takes back as "skip": on to home
        // This step reads the Intent that the back press started; it does not launch the activity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * StartFragmentActivity reads the title and the fragment class from its extras. Without a
     * fragment class it adds no fragment and shows no title bar.
     */
    @Test
    fun startHostShowsItsFragmentUnderItsTitle() {
        val app = Backend.startApp()
        Backend.signIn("13800050202")
        // as the settings screen opens "清除缓存"
        val extras = Bundle().apply {
            putString(StartFragmentActivity.EXTRA_TITLE, app.getString(R.string.clear_cache))
            putSerializable(StartFragmentActivity.EXTRA_FRAGMENT_CLS, ClearCacheFragment::class.java)
        }
        val host = Backend.launch(Intent(app, StartFragmentActivity::class.java).putExtras(extras)) as FragmentActivity
        assertEquals(app.getString(R.string.clear_cache), host.title())
        assertTrue(host.shown<ClearCacheFragment>()!!.isResumed)
        // without a fragment class the screen stays empty
        val empty = Backend.launch(Intent(app, StartFragmentActivity::class.java)) as FragmentActivity
        assertTrue(empty.supportFragmentManager.fragments.isEmpty())
        assertEquals(null, empty.title())
    }

    /**
     * CreatorFragment adds CreatorApplyFragment as a child, and the child's page sets the bar
     * title. The test checks the loaded URL, that JavaScript is on, and that the "androidJS"
     * bridge answers getUserData and passes doAction on to the listener.
     */
    @Test
    fun creatorPageLoadsTheApplyWebPageWithItsBridge() {
        val app = Backend.startApp()
        val me = Backend.signIn("13800050203")
        // as the settings screen opens the creator entry (the fragment titles the bar itself)
        val host = Backend.launch(Intent(app, CommonFragmentActivity::class.java)
            .putExtra(CommonFragmentActivity.EXTRA_FRAGMENT_CLS, CreatorFragment::class.java)) as FragmentActivity
        val creator = host.shown<CreatorFragment>()!!
        assertTrue(Backend.waitFor { creator.childFragmentManager.fragments.any { it is CreatorApplyFragment && it.isResumed } })
        assertEquals(app.getString(R.string.creator_apply_title), host.title())
        val page = creator.childFragmentManager.fragments.first() as BaseWebViewFragment
        val web = page.requireView().findViewById<WebView>(R.id.webview)
        // The expected URL is ApplyH5Url formatted with the signed-in uid, compared with the last
        // URL the WebView shadow recorded.
        assertEquals(String.format(CreatorApplyFragment.ApplyH5Url, me.uid), shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        val bridge = shadowOf(web).getJavascriptInterface("androidJS") as BaseWebViewFragment.JSInterface
        assertEquals("UserData", bridge.getUserData())
        var heard: String? = null
        page.setOnWebViewListener(object : BaseWebViewFragment.OnWebViewListener {
            override fun onAction(action: String, data: com.google.gson.JsonObject) { heard = action + data["n"] }
        })
        // In doAction the JSON's action string and the whole object reach onAction. Here that
        // makes heard become "apply" plus data["n"], whose text is 3, so "apply3".
        bridge.doAction("""{"action":"apply","n":3}""")
        assertEquals("apply3", heard)
    }
}
