package com.jalbetra.finechat.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.App
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.ui.StartFragmentActivity
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.model.User
import com.ralrafen.Matisse
import com.ralrafen.ui.MatisseActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Acting on the screens as a user does, for the tests of user/, mine/ and publish/. */
object Ui {
    /**
     * Backend.startApp; the app's double-tap guard forgets taps of earlier tests (their clock ran further).
     */
    fun start(): App {
        Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        return Backend.startApp()
    }

    fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text?.toString()?.trim() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Scrolls the lists under [root], row by row, until [text] shows. */
    private fun reveal(root: View, text: String): View? {
        val lists = mutableListOf<ViewGroup>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is RecyclerView || v is AbsListView) lists += v as ViewGroup
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        for (list in lists) for (i in 0 until ((list as? RecyclerView)?.adapter?.itemCount ?: (list as? AbsListView)?.count ?: 0)) {
            if (list is RecyclerView) list.scrollToPosition(i) else (list as AbsListView).setSelection(i)
            ShadowLooper.idleMainLooper()
            find(root, text)?.let { return it }
        }
        return null
    }

    /** Taps what shows [text]: its nearest clickable ancestor, or its row in a list. Waits out the apps' 500 ms tap guards first. */
    fun tap(root: View, text: String) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        var v: View = find(root, text) ?: reveal(root, text) ?: throw AssertionError("no \"$text\" on screen")
        while (!v.hasOnClickListeners()) {
            val p = v.parent
            if (p is AdapterView<*>) {
                p.performItemClick(v, p.getPositionForView(v), 0)
                return ShadowLooper.idleMainLooper()
            }
            v = p as? View ?: throw AssertionError("\"$text\" cannot be tapped")
        }
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    fun tap(a: Activity, text: String) = tap(a.window.decorView, text)

    fun click(v: View) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The text of the last toast, a plain one or one with its own view. */
    fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()

    /** The dialog in front (some show half a second after they are asked for). */
    fun dialog(): View {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        if (!Backend.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }) throw AssertionError("no dialog")
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    fun shows(a: Activity, text: String) = Backend.waitFor { find(a.window.decorView, text) != null }

    /** Opens [cls] in the start host, titled [title], as the Me tab and settings do. */
    fun open(cls: Class<*>, title: String): Activity {
        StartFragmentActivity.startActivity(host(), Bundle().apply {
            putString("EXTRA_TITLE", title)
            putSerializable("EXTRA_FRAGMENT_CLS", cls)
        })
        return started()
    }

    /** A plain screen, the context from which the app's other screens start these. */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Starts, as the system does, the screen the app asked for (some ask a moment later); returns it. */
    @Suppress("UNCHECKED_CAST")
    fun started(): Activity {
        val app = RuntimeEnvironment.getApplication()
        if (!Backend.waitFor { shadowOf(app).peekNextStartedActivity() != null }) throw AssertionError("nothing started")
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Answers the picture picker [host] opened with [paths], as its Done does; with none, as leaving it does. */
    fun pick(host: Activity, vararg paths: String) {
        ShadowLooper.idleMainLooper()
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MatisseActivity::class.java.name, request?.component?.className)
        shadowOf(host).receiveResult(request, if (paths.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, arrayListOf(*paths)))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Hands the result [from] finished with to [to], which started it for a result: under [requestCode] as the system
     * delivers it, or under the code Robolectric recorded for [from]'s intent (it keys them by intent filter, so the
     * code of a second such screen replaces the first).
     */
    fun returnResult(from: Activity, to: Activity, requestCode: Int? = null) {
        assertEquals(true, from.isFinishing)
        if (requestCode == null) shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        else Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java,
            Int::class.java, Intent::class.java, String::class.java).apply { isAccessible = true }
            .invoke(to, null, requestCode, shadowOf(from).resultCode, shadowOf(from).resultIntent, "test")
        ShadowLooper.idleMainLooper()
    }

    /** A JPEG picture in the app's cache, as a camera leaves one. */
    fun picture(name: String, w: Int = 64, h: Int = 48): File {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, w / 2, h) }
        return File(RuntimeEnvironment.getApplication().cacheDir, name).also { ImageIO.write(img, "jpg", it) }
    }

    fun fetch(url: String): ByteArray = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** A new user's login as LoginVM stores it, before the profile is set. */
    fun newLogin(phone: String): Account {
        val login = RetrofitService.createService(LoginService::class.java)
        login.phoneCode(phone, "login").blockingFirst()
        return login.phoneLogin(phone, Backend.smsCode(phone)).blockingFirst().body()!!.data!!
            .also { FCAccount.mInstance.saveAccount(it) }
    }

    /** [uid]'s profile as the server shows it to the current user. */
    fun profile(uid: String): User =
        RetrofitService.createService(FriendListService::class.java).onUserInfo(uid).blockingFirst().body()!!.data!!.user
}
