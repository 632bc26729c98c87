/*
 * Covers the Me tab and what opens from it: the profile page, visitors, settings and logout, the
 * about screen's update check and account cancellation, and the update download service. Where a
 * tap leads is read from the application shadow's next started activity. The check compares either
 * the fragment class passed in EXTRA_FRAGMENT_CLS or the started component's class name. The
 * server offers a newer version only inside withUpdate, which restores the current one afterwards
 * so other tests see no update.
 */
package com.jalbetra.finechat.mine

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorritra.framework.utils.Constant
import com.dorritra.framework.utils.ShareParamUtils
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.find.row
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.main.ui.MainActivity
import com.jalbetra.finechat.message.remote.FriendListService
import com.jalbetra.finechat.mine.remote.MineService
import com.jalbetra.finechat.mine.serive.UpdateService
import com.jalbetra.finechat.mine.ui.AboutFragment
import com.jalbetra.finechat.mine.ui.SettingsFragment
import com.jalbetra.finechat.mine.ui.VisitorFragment
import com.jalbetra.finechat.user.Ui
import com.jalbetra.finechat.user.ui.UserCenterActivity
import com.jalbetra.finechat.user.ui.WhoHaveSeen
import com.jalbetra.finechat.user.ui.UserProfileEditActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import server.BackendServer
import java.io.File
import com.dorritra.framework.R as FR

/** J17/J18 the Me tab and its entries, J12 visitors, J19 settings and logout, J20 about/update/cancellation, J21 the update service. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MineTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { Ui.start() }

    /** A new version on the server for [block]'s time (its APK served by URL); withdrawn after. */
    private fun withUpdate(apk: ByteArray, block: () -> Unit) {
        // 9.9.9 is above the 1.5.0 this file's update queries report, so the check finds an
        // update.
        BackendServer.publishUpdate("9.9.9", "发现新版本", "修复问题", apk)
        // The finally block puts back 1.5.0 with empty text and an empty APK even if block throws,
        // so later checks find no update.
        try { block() } finally { BackendServer.publishUpdate("1.5.0", "", "", ByteArray(0)) }
    }

    @Test
    fun meTabShowsMyPageAndOpensProfileEdit() {
        val me = Backend.signIn("13800030201")
        Backend.publish("我发的第一条")
        val main = Backend.launch(Intent(app, MainActivity::class.java))
        Ui.tap(main, "我的")
        // The page shows my fcid, my one post, and a post count of 1.
        assertTrue(Backend.screen(main), Ui.shows(main, "come号：${me.user!!.fcid}"))
        assertTrue(Backend.screen(main), Ui.shows(main, "我发的第一条"))
        assertTrue(Backend.screen(main), Ui.shows(main, "帖子1"))
        Ui.tap(main, "编辑资料")
        // Profile edit is its own activity, so the started component is compared rather than a
        // fragment extra.
        assertEquals(UserProfileEditActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Clicks a view and returns the simple name of the fragment class carried by the started
        // intent. It returns null if nothing started or no class was passed.
        fun opens(id: Int): String? {
            Ui.click(main.findViewById(id))
            return (shadowOf(app).nextStartedActivity?.getSerializableExtra("EXTRA_FRAGMENT_CLS") as? Class<*>)?.simpleName
        }
        // The expected names are listed in the same order as the ids they are mapped from.
        assertEquals(listOf("CheckGoodsFragment", "VisitorFragment", "SettingsFragment"),
            listOf(R.id.tvPublishGoods, R.id.tvVisitors, R.id.ivSettings).map(::opens))
    }

    @Test
    fun visitorsShowWhoSawMeWithTodaysCounts() {
        val me = Backend.signIn("13800030202")
        val seen = Backend.signIn("13800030208")
        Backend.signIn("13800030203")
        // The third user visits my page twice.
        repeat(2) { RetrofitService.createService(FriendListService::class.java).addVisitHomePageRecord(me.uid).blockingFirst() }
        Backend.signIn("13800030202")
        RetrofitService.createService(FriendListService::class.java).addVisitHomePageRecord(seen.uid).blockingFirst()
        val visitors = Ui.open(VisitorFragment::class.java, "访客")
        assertTrue(Backend.screen(visitors), Ui.shows(visitors, "用户13800030203"))
        fun count(id: Int) = visitors.findViewById<TextView>(id).text.toString()
        // Two visits from one visitor give a total of 2, today's visitors 1, and today's page
        // views 2.
        assertEquals("2", count(R.id.tvTotalViewsNum))
        assertEquals("1", count(R.id.tvVisitorsTodayNum))
        assertEquals("2", count(R.id.tvPageViewsTodayNum))
        fun time(root: android.view.View, name: String) = Ui.find(root, name)!!.row().findViewById<TextView>(R.id.tvTime).text.toString()
        assertEquals("刚刚", time(visitors.window.decorView, "用户13800030203"))   // each row: its visit's time
        // Reaches the second tab through VisitorFragment's child manager. single() fails unless
        // exactly one WhoHaveSeen is there.
        val sawByMe = (visitors as FragmentActivity).supportFragmentManager.fragments.first { it is VisitorFragment }.childFragmentManager.fragments
            .single { it is WhoHaveSeen }.requireView()       // the second tab: whom I saw
        assertTrue(Backend.screen(visitors), Backend.waitFor { Ui.find(sawByMe, "用户13800030208") != null })
        assertTrue(Ui.find(sawByMe, "用户13800030203") == null)
        assertEquals("刚刚", time(sawByMe, "用户13800030208"))
        Ui.tap(visitors, "用户13800030203")
        assertEquals(UserCenterActivity::class.java, Ui.started().javaClass)
    }

    @Test
    fun settingsRowsOpenTheirScreensAndLogoutAsksFirst() {
        Backend.signIn("13800030204")
        val settings = Ui.open(SettingsFragment::class.java, "设置")
        // Each row label maps to the simple name of what it opens. That is a fragment class passed
        // in the intent extra or, for rows that start an activity directly, the last segment of
        // the component's class name.
        mapOf("清除缓存" to "ClearCacheFragment", "消息通知" to "MsgNotificationFragment", "关于" to "AboutFragment",
            "我的频道" to "MeChannelFragment", "隐私" to "PrivateFragment", "自定义标签" to "CustomTagActivity",
            app.getString(R.string.settings_creator) to "CreatorFragment", app.getString(R.string.settings_history_box) to "BlogRecycleFragment",
            app.getString(R.string.settings_me_love_blog) to "ILoveBlogsFragment", app.getString(R.string.settings_me_favorite_blog) to "FavoriteBlogsFragment",
            app.getString(R.string.settings_help) to "ChatDetailActivity").forEach { (row, screen) ->
            Ui.tap(settings, row)
            val started = shadowOf(app).nextStartedActivity
            // The row label is the assertion message, so a failure names the row.
            assertEquals(row, screen, (started.getSerializableExtra("EXTRA_FRAGMENT_CLS") as? Class<*>)?.simpleName
                ?: started.component!!.shortClassName.substringAfterLast('.'))
        }
        Ui.tap(settings, "退出登录")
        Ui.tap(Ui.dialog(), "取消")
        // Cancelling the logout dialog keeps me signed in.
        assertTrue(FCAccount.mInstance.isLogin)
        Ui.tap(settings, "退出登录")
        Ui.dialog().findViewById<TextView>(FR.id.dialogRight).performClick()
        assertTrue(Backend.waitFor { !FCAccount.mInstance.isLogin })
        // Confirming logs out and then starts the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutFindsDownloadsAndInstallsTheUpdate() {
        Backend.signIn("13800030205")
        val apk = "新版安装包".toByteArray()
        val about = Ui.open(AboutFragment::class.java, "关于come")
        Ui.tap(about, "检查更新")
        // With no update published, the check toasts that the version is current.
        assertTrue(Backend.waitFor { Ui.toast() == "已是最新版本" })
        withUpdate(apk) {
            Ui.tap(about, "检查更新")
            assertTrue(Ui.find(Ui.dialog(), "发现新版本") != null)
            Ui.tap(Ui.dialog(), "下载更新")
            assertTrue(Backend.screen(about), Ui.shows(about, "安装新版本"))
            // The downloaded file's path is kept under UPDATE_APK in shared parameters, and its
            // bytes must equal the published APK.
            assertArrayEquals(apk, File(ShareParamUtils.getString(Constant.UPDATE_APK)).readBytes())
            Ui.tap(about, "安装新版本")
            val install = shadowOf(app).nextStartedActivity
            // Installing starts an intent with the APK MIME type.
            assertEquals("application/vnd.android.package-archive", install.type)
        }
    }

    @Test
    fun cancellingTheAccountWaitsOutTheCountdown() {
        Backend.signIn("13800030206")
        val about = Ui.open(AboutFragment::class.java, "关于come")
        Ui.tap(about, "注销账号")
        val confirm = Ui.dialog().findViewById<TextView>(R.id.tvEntry)
        // A one-and-a-half-second wait, after which the confirm button must still be disabled.
        Backend.waitFor(1500) { false }
        assertFalse(confirm.isEnabled)                 // for 15 s
        // The countdown has to end within 20 s and enable the button.
        assertTrue(Backend.waitFor(20000) { confirm.isEnabled })
        confirm.performClick()
        assertTrue(Backend.waitFor { !FCAccount.mInstance.isLogin })
    }

    @Test
    fun updateServiceDownloadsTheApkInTheForeground() {
        Backend.signIn("13800030207")
        val apk = "后台下载的安装包".toByteArray()
        withUpdate(apk) {
            // Queries as version 1.5.0 to get the URL of the APK that withUpdate published.
            val url = RetrofitService.createService(MineService::class.java)
                .update("1.5.0").blockingFirst().body()!!.data!!.app!!.url
            // Creates and starts the service with the url and version extras. startCommand(0, 1)
            // passes no flags and start id 1.
            val service = Robolectric.buildService(UpdateService::class.java,
                Intent(app, UpdateService::class.java).putExtra("url", url).putExtra("version", "9.9.9")).create().startCommand(0, 1).get()
            // The download runs in the foreground, so a foreground notification must have been
            // posted.
            assertTrue(shadowOf(service).lastForegroundNotification != null)
            // Completion shows as the APK path being saved.
            assertTrue(Backend.waitFor { ShareParamUtils.getString(Constant.UPDATE_APK)?.isNotEmpty() == true })
            assertArrayEquals(apk, File(ShareParamUtils.getString(Constant.UPDATE_APK)).readBytes())
            // The service stops itself once the download is done.
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }
}
