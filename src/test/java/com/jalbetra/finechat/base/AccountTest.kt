/*
 * Robolectric tests exercise FCAccount against the test backend: storing, restoring and logging
 * out a login, renewing an expired MQTT token, ban checks by unblock time, and app config flags
 * loaded at start. They also cover the per-user disk cache behind CacheManager. Each test begins
 * with Backend.startApp, which ends the previous test's sessions and account, so the tests do not
 * depend on their order.
 */
package com.jalbetra.finechat.base

import android.content.Intent
import androidx.lifecycle.Observer
import com.dorritra.framework.utils.SPUtils
import com.jalbetra.finechat.Backend
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.AppConfigManager
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.cache.CacheManager
import com.jalbetra.finechat.home.remote.resp.DynamicResp
import com.jalbetra.finechat.login.ui.LoginActivity
import com.jalbetra.finechat.blog.vm.BlogVM
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.model.Banned
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The account store (FCAccount), the app config it starts with, and the per-user disk cache. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountTest {
    /**
     * A getter rather than a stored value, so each use reads FCAccount.mInstance as it is at that
     * moment.
     */
    private val account get() = FCAccount.mInstance

    @Test
    fun loginIsStoredRestoredAndLoggedOut() {
        Backend.startApp()
        val signed = Backend.signIn("13800050001")
        assertTrue(account.isLogin())
        assertEquals(signed.uid, SPUtils.getInstance().getString(FCAccount.KEY_CURRENT_LOGIN_UID))
        // a restart reads the stored account back, not what memory holds
        val token = signed.token
        account.curAccount!!.token = "changed in memory"
        account.initAccount()
        assertEquals(token, account.token)
        assertEquals(signed.user!!.name, account.getUser()!!.name)

        account.logout()
        assertFalse(account.isLogin())
        // After logout, uid reads as an empty string rather than null, and a new initAccount finds
        // nothing stored.
        assertEquals("", account.uid)
        account.initAccount()
        assertFalse(account.isLogin())
        // an account without uid is not taken
        account.saveAccount(Account(uid = "", sig = "s", token = "t"))
        assertFalse(account.isLogin())
    }

    @Test
    fun expiredMqttTokenIsRefreshedFromTheServer() {
        Backend.startApp()
        Backend.signIn("13800050002")
        val fresh = account.curAccount!!.lmqToken!!
        assertEquals(fresh, account.lmqToken()!!.blockingFirst())   // still valid: no request

        // Setting expireTime one second in the past makes lmqToken fetch a new token. The renewed
        // token must expire after now and differ from the old one.
        account.curAccount!!.lmqToken = fresh.copy(expireTime = System.currentTimeMillis() - 1000)
        val renewed = account.lmqToken()!!.blockingFirst()!!
        assertTrue(renewed.expireTime > System.currentTimeMillis())
        assertNotEquals(fresh.token, renewed.token)
        account.initAccount()
        assertEquals(renewed, account.curAccount!!.lmqToken)        // saved as well
    }

    @Test
    fun banLastsUntilItsUnblockTime() {
        val app = Backend.startApp()
        val activity = Backend.launch(Intent(app, LoginActivity::class.java))
        Backend.signIn("13800050003")
        assertFalse(account.checkBanned(activity, R.string.app_name))
        // The unblock time is given in seconds, hence the division by 1000. One hour ahead counts
        // as banned and shows a dialog; one hour back does not.
        account.curAccount!!.banned = Banned(System.currentTimeMillis() / 1000 + 3600)
        assertTrue(account.checkBanned(activity, R.string.app_name))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        account.curAccount!!.banned = Banned(System.currentTimeMillis() / 1000 - 3600)
        assertFalse(account.checkBanned(activity, R.string.app_name, false))
    }

    @Test
    fun appConfigFlagsComeFromTheServer() {
        Backend.startApp()
        // The config arrives through a call made while App starts, so the test waits for the
        // APP_CONFIG key before reading the flags.
        assertTrue(Backend.waitFor { SPUtils.getInstance().getString("APP_CONFIG").isNotEmpty() })
        assertTrue(AppConfigManager.isRtcEnable())
        assertTrue(AppConfigManager.isGlobalEnable())
        assertFalse(AppConfigManager.isCreatorAdBtnEnable())
    }

    @Test
    fun diskCacheBelongsToTheSignedInUser() {
        Backend.startApp()
        val other = Backend.signIn("13800050004")
        val blogId = Backend.publish("缓存的动态")
        Backend.signIn("13800050005")
        // The newly signed-in user's cache starts empty, even though another user has just
        // published a blog.
        assertNull(CacheManager.rxDiskCache.getModel<DynamicResp>(BlogVM.FIND_CACHE).blockingFirst(null))
        val vm = BlogVM()
        var loaded = false
        // observeForever needs no lifecycle owner; loaded turns true once recommendList carries
        // data.
        vm.recommendList.observeForever(Observer { loaded = it.data != null })
        vm.onDynamicListFc(blogId, other.uid, null, true)
        // Both the LiveData and the disk entry under FIND_CACHE must appear before the next
        // sign-in.
        assertTrue(Backend.waitFor { loaded && CacheManager.rxDiskCache.getModel<DynamicResp>(BlogVM.FIND_CACHE).blockingFirst(null) != null })

        Backend.signIn("13800050006")
        // A third user sees no entry, and after logout CacheManager holds no disk cache at all.
        assertNull(CacheManager.rxDiskCache.getModel<DynamicResp>(BlogVM.FIND_CACHE).blockingFirst(null))
        account.logout()
        assertNull(CacheManager.diskCache)
    }
}
