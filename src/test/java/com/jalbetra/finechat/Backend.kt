package com.jalbetra.finechat

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.upload.AliUploader
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.login.remote.LoginService
import com.jalbetra.finechat.message.TIMControl
import com.jalbetra.finechat.rtc.mqtt.MQTTControl
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.publish.remote.PublishService
import com.jalbetra.finechat.user.remote.UserService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import okhttp3.OkHttpClient
import server.BackendServer
import java.time.Duration

/**
 * The test side of the backend stand-in (stubs/server): starts it once, points the app at it through its
 * settings, and lets a run act as a user does. Tests using it run with @LazyApplication(LazyLoad.ON), so that
 * App.onCreate's first calls already reach the stand-in.
 */
object Backend {
    val url: String by lazy { BackendServer.start() }
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /** Points the app at the stand-in, creates App (its onCreate runs) and grants what the manifest asks. */
    fun startApp(): App {
        endPreviousRun()
        RetrofitService.setBaseUri(url)
        val firstStart = !lazy(TIMControl, "mConversationMgr").isInitialized()
        val app = RuntimeEnvironment.getApplication() as App
        AliUploader.stsUrl = url + "v1/oss/sts/token"
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        // the test begins once the start's own calls are answered: the first start in a process asks for the stick list
        if (firstStart) waitFor { synchronized(BackendServer.LOG) { BackendServer.LOG.any { it.startsWith("refused GET /v1/chat/stick") } } }
        quiet()
        shadowOf(app).clearNextStartedActivities()
        return app
    }

    private fun lazy(owner: Any, property: String) =
        owner.javaClass.getDeclaredField("$property\$delegate").apply { isAccessible = true }.get(owner) as Lazy<*>

    /** Waits until no call of the app's is under way, nor starts, for a while. */
    private fun quiet() {
        val client = lazy(RetrofitService, "okHttpClient").takeIf { it.isInitialized() }?.value as? OkHttpClient ?: return
        var since = System.currentTimeMillis()
        waitFor(5000) {
            if (client.dispatcher.runningCallsCount() + client.dispatcher.queuedCallsCount() > 0) since = System.currentTimeMillis()
            System.currentTimeMillis() - since > 300
        }
    }

    /**
     * Robolectric shares the sandbox between tests, so the app's statics outlive a test while its storage and clock
     * start anew: end what a new process would not hold (the previous test's screens, IM and MQTT sessions, account
     * in memory, last click time) before the next App starts.
     */
    private fun endPreviousRun() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        if (App.instance() == null) return
        // queued views are sent now, and calls still under way come back, to the user who made them, before that session ends
        BlogVM.executeViewTask()
        quiet()
        runCatching { TIMControl.imLogout() }
        runCatching { MQTTControl.getInstance().logout() }
        MQTTControl::class.java.getDeclaredField("cachedControl").apply { isAccessible = true }.set(null, null)
        runCatching { FCAccount.mInstance.logout() }
        Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -100_000L)
    }

    /** The code the stand-in last "sent" to [phone], read from its log as a user reads an SMS. */
    fun smsCode(phone: String): String =
        Regex("验证码 (\\d{6})").find(synchronized(BackendServer.LOG) { BackendServer.LOG.last { it.startsWith("SMS to $phone") } })!!
            .groupValues[1]

    /**
     * Signs [phone] in through the app's own services, with the profile set, and stores the login as LoginVM
     * does; IM logs in as App.initTIM does for a stored login.
     */
    fun signIn(phone: String, name: String = "用户$phone"): Account {
        val login = RetrofitService.createService(LoginService::class.java)
        login.phoneCode(phone, "login").blockingFirst()
        var account = login.phoneLogin(phone, smsCode(phone)).blockingFirst().body()!!.data!!
        FCAccount.mInstance.saveAccount(account)
        if (account.shouldSetProfile) {
            RetrofitService.createService(UserService::class.java)
                .setUserProfile(account.uid!!, name, null, "19900101", null, 1).blockingFirst()
            account = login.phoneLogin(phone, run { login.phoneCode(phone, "login").blockingFirst(); smsCode(phone) })
                .blockingFirst().body()!!.data!!
            FCAccount.mInstance.saveAccount(account)
        }
        TIMControl.imLogout()   // one IM session per process: the previous account's ends, as App.logout does
        shadowOf(Looper.getMainLooper()).idle()
        TIMControl.imLogin(account.uid, account.sig)
        shadowOf(Looper.getMainLooper()).idle()
        return account
    }

    /** The current user posts a text blog through the app's PublishService, as Publisher does; returns its id. */
    fun publish(desc: String): Long = RetrofitService.createService(PublishService::class.java)
        .publishBlog(System.currentTimeMillis(), 1, null, null, null, null, null, desc, null, null, null, null, null, null)
        .blockingFirst().body()!!.data!!.blog.id

    /** Idles the main looper, letting the clock run, until [done] holds (background calls come back meanwhile). */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Starts [intent] as the system does and follows the screens it starts; returns the one left in front. */
    fun launch(intent: Intent, settleMs: Long = 2000): Activity = follow(start(intent), settleMs)

    /** Lets [from] run (clock and background calls) and follows each screen started meanwhile; returns the front one. */
    fun follow(from: Activity, settleMs: Long = 2000): Activity {
        var front = from
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < settleMs) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: controllers.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity }
            if (next != null && next.component != null) {
                front = start(next)
                quietSince = System.currentTimeMillis()
            } else Thread.sleep(20)
        }
        return controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed } ?: front
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // a new task that clears the old one: the screens running are finished first (App.logout starts the login so)
        val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        if (intent.flags and clearTask == clearTask) controllers.removeAll { finish(it); true }
        // a singleTask screen that runs already is brought back to the front with the intent, as the system does
        val running = controllers.lastOrNull { it.get().javaClass == cls && !it.get().isFinishing && !it.get().isDestroyed }
        if (running != null && RuntimeEnvironment.getApplication().packageManager
                .getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            val state = (running.get() as LifecycleOwner).lifecycle.currentState
            running.newIntent(intent)
            if (!state.isAtLeast(Lifecycle.State.STARTED)) running.restart()
            if (!state.isAtLeast(Lifecycle.State.RESUMED)) running.resume()
            controllers.remove(running)
            controllers += running
            return running.get()
        }
        return Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()
    }

    private fun finish(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        if (activity.isDestroyed) return
        val state = (activity as? LifecycleOwner)?.lifecycle?.currentState ?: Lifecycle.State.RESUMED
        activity.finish()
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
        controller.destroy()
    }

    /** The app's task goes behind the others (moveTaskToBack, the home key): the system pauses and stops [activity]. */
    fun toBack(activity: Activity) {
        controllers.first { it.get() === activity }.pause().stop()
    }

    /** What the screen shows: the activity, its fragments and the visible texts. */
    fun screen(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) (v.text?.takeIf { it.isNotBlank() } ?: (v as? EditText)?.hint)?.let { texts += it.toString().trim() }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            .filter { it.isVisible }.map { it.javaClass.simpleName }
        return "screen: ${activity.javaClass.simpleName}" +
            (if (fragments.isEmpty()) "" else " $fragments") + "\n" + texts.joinToString("\n") { "  $it" }
    }
}
