/*
 * Sets up and drives the Tencent IM session for the app from one singleton that also acts as the
 * SDK's message listener. initIMSDK runs first: it fills in the configs, starts the SDK, installs
 * the connection, status, refresh and revoke callbacks, and subscribes this object to new
 * messages. imLogin opens local storage and logs in when a network is present. loginStatus gates
 * login so only one attempt starts at a time, and a reconnect while logged out starts another.
 * After login succeeds, registerPush picks a push service by device brand, and the OPPO register
 * ID becomes the IM offline push token.
 */
package com.jalbetra.finechat.message

import android.content.Context
import android.util.Log
import com.heytap.mcssdk.PushManager as OppoPushManager
import com.heytap.mcssdk.callback.PushAdapter
import com.heytap.mcssdk.callback.PushCallback
import com.heytap.mcssdk.mode.SubscribeResult
import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.cloud.pushsdk.PushManager
import com.meizu.cloud.pushsdk.util.MzSystemUtils
import com.dorritra.framework.huawei.android.hms.agent.HMSAgent
import com.dorritra.framework.utils.DeviceUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.NetworkUtils
import com.dorritra.framework.utils.WeakHandler
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.App
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.util.LogUploadHelper
import com.jalbetra.finechat.message.config.GeneralConfig
import com.jalbetra.finechat.message.config.TUIKitConfigs
import com.jalbetra.finechat.message.manager.IMConversationManager
import com.jalbetra.finechat.push.oppo.OppoPushError
import com.jalbetra.finechat.rtc.ui.VideoChatActivity
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConnListener
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMOfflinePushToken
import com.tencent.imsdk.TIMRefreshListener
import com.tencent.imsdk.TIMSdkConfig
import com.tencent.imsdk.TIMUser
import com.tencent.imsdk.TIMUserConfig
import com.tencent.imsdk.TIMUserStatusListener
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener
import com.tencent.imsdk.utils.IMFunc
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.ups.CodeResult
import com.vivo.push.ups.TokenResult
import com.vivo.push.ups.UPSRegisterCallback
import com.vivo.push.ups.UPSTurnCallback
import com.vivo.push.ups.VUpsManager
import com.xiaomi.mipush.sdk.MiPushClient
import java.util.Date

/**
 * Once initIMSDK adds this object to the SDK, incoming message batches arrive in onNewMessages.
 */
object TIMControl: TIMMessageListener {
    /**
     * When this is null, initIMSDK still builds a TIMSdkConfig locally, but it skips the
     * GeneralConfig and cache-dir steps and nothing is stored back.
     */
    var sConfigs: TUIKitConfigs? = null

    fun initIMSDK(context: Context) {
        // Reading mConversationMgr creates the lazy manager. Registering it before the SDK starts
        // means it gets the first refresh callbacks along with any other listeners.
        val confMgr = mConversationMgr
        TIMControl.addRefreshListener(confMgr)
        // A GeneralConfig is created only when missing. It is then read again so the cache dir is
        // set on the instance the holder actually keeps.
        var generalConfig = sConfigs?.generalConfig
        if (generalConfig == null) {
            sConfigs?.generalConfig = GeneralConfig()
        }
        generalConfig = sConfigs?.generalConfig
        if (generalConfig != null) {
            generalConfig.appCacheDir = context.filesDir.path
        }
        var sdkConfig = sConfigs?.sdkConfig
        if (sdkConfig == null) {
            // The default config is keyed by MsgConstant.avSdkId() and stored back, so later calls
            // reuse the same object.
            sdkConfig = TIMSdkConfig(MsgConstant.avSdkId())
            sConfigs?.sdkConfig = sdkConfig
        }
        // The log level is passed as written and console printing is turned off. SDK init happens
        // here, before the user config is built and assigned below.
        sdkConfig.setLogLevel(3)
        sdkConfig.enableLogPrint(false)
        TIMManager.getInstance().init(context, sdkConfig)


        //基本用户配置
        val userConfig = TIMUserConfig()

        userConfig.setReadReceiptEnabled(true)

        //设置消息回执监听
        userConfig.messageReceiptListener =
            TIMMessageReceiptListener { receipts -> }
        //设置用户状态监听器
        userConfig.userStatusListener = object : TIMUserStatusListener {
            // When kicked by another device, this shows the login_other toast and then logs out
            // through App. App.mInstance!! throws if the app instance is null.
            override fun onForceOffline() {
                //被其他终端踢下线
                CusToast.view(context, R.layout.toast_style, R.id.toast_tv, App.mInstance!!.getString(R.string.login_other))
                val app = App.instance()
                app?.logout()
                Log.i("TIMControl", "被踢下线")
            }

            // Unlike the force-offline case, this logs out without a toast.
            override fun onUserSigExpired() {
                //票据过期，需要重新登录
                val app = App.instance()
                app?.logout()
                Log.i("TIMControl", "票据过期")
            }
        }
        userConfig.setConnectionListener(object : TIMConnListener {
            override fun onConnected() {
                Log.i("TIMControl", "onConnected")
                // If nothing is logged in, a reconnect retries login with the account stored in
                // FCAccount and stops quietly when none is stored. During or after a login, it
                // calls VideoChatActivity.checkAndSendCallMsg instead.
                isConnect = true
                if (loginStatus == TIMControl.LoginStatus.nologin) {
                    val account = FCAccount.mInstance.curAccount ?: return
                    loginWithNetwork(account.uid, account.sig)
                } else {
                    VideoChatActivity.checkAndSendCallMsg()
                }
            }

            override fun onDisconnected(code: Int, desc: String) {
                LogUtils.i("onDisconnected")
                // Only the flag changes and loginStatus is kept. A logged-in session therefore
                // does not log in again on the next onConnected.
                isConnect = false
            }

            override fun onWifiNeedAuth(name: String) {
                LogUtils.i("onWifiNeedAuth")
                isConnect = false
            }
        })


        userConfig.setRefreshListener(object : TIMRefreshListener {
            override fun onRefresh() {
                Log.i("TIMControl", "refresh")
                // The loop runs under the object's monitor, the same lock the @Synchronized
                // add/remove methods take, so no other thread can change the set mid-loop. A
                // listener must not add or remove listeners from inside this callback: the lock is
                // re-entrant, and changing a HashSet while iterating it throws
                // ConcurrentModificationException.
                synchronized(this@TIMControl) {
                    for (listener in refreshListeners) {
                        listener.onRefresh()
                    }
                }
            }

            override fun onRefreshConversation(p0: MutableList<TIMConversation>?) {
                Log.i("TIMControl", "refresh conversation")
                // The list, which may be null, goes out on the bus before the direct listeners are
                // called.
                LiveEventBus.get<Any>("EVENT_MESSAGE_REFRESH").post(p0)
                synchronized(this@TIMControl) {
                    for (listener in refreshListeners) {
                        listener.onRefreshConversation(p0)
                    }
                }
            }

        })
        // Revocations go first to the registered revoke listeners under the lock, then out on the
        // EVENT_MESSAGE_REVOKED channel.
        userConfig.setMessageRevokedListener { locator ->
            synchronized(this@TIMControl) {
                for (listener in revokeListeners) {
                    listener.onMessageRevoked(locator)
                }
            }

            LiveEventBus.get<Any>(
                "EVENT_MESSAGE_REVOKED"
            ).post(locator)
        }
        userConfig.enableReadReceipt(true)
        // The config is assigned only after every listener is set on it. This object then
        // subscribes to new messages, so initIMSDK adds it again on each call.
        TIMManager.getInstance().userConfig = userConfig
        TIMManager.getInstance().addMessageListener(this)
    }

    /**
     * The set is backed by a HashSet, so adding an equal listener twice keeps a single entry.
     */
    @Synchronized
    fun addRefreshListener(refreshListener: TIMRefreshListener) {
        refreshListeners.add(refreshListener)
    }

    @Synchronized
    fun removeRefreshListener(refreshListener: TIMRefreshListener) {
        if (refreshListeners.contains(refreshListener)) {
            refreshListeners.remove(refreshListener)
        }
    }

    @Synchronized
    fun addRevokeListener(revokedListener: TIMMessageRevokedListener) {
        revokeListeners.add(revokedListener)
    }

    @Synchronized
    fun removeRevokeListener(revokedListener: TIMMessageRevokedListener) {
        if (revokeListeners.contains(revokedListener)) {
            revokeListeners.remove(revokedListener)
        }
    }

    /**
     * Created on first access and shared by initIMSDK and onNewMessages.
     */
    val mConversationMgr: IMConversationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        IMConversationManager()
    }

    /**
     * Starts true and is changed only by the connection callbacks.
     */
    var isConnect: Boolean = true

    /**
     * With no network, only storage is opened. Login then waits until onConnected finds the status
     * nologin, and it uses FCAccount's stored uid and sig rather than these arguments.
     */
    fun imLogin(id: String, sig: String) {
        if (!NetworkUtils.isConnected()) {
            initStorage(id, sig, false)
            return
        }

        initStorage(id, sig, true)
    }

    /**
     * The guard makes this a no-op unless logged out, so imLogin, onConnected and the delayed
     * retry together start a single SDK login.
     */
    private fun loginWithNetwork(id: String, sig: String) {
        if (loginStatus != LoginStatus.nologin) {
            return
        }
        loginStatus = LoginStatus.logining
        TIMManager.getInstance().login(
            id, sig, object : TIMCallBack {
                override fun onError(i: Int, s: String) {
                    // Code 7501 schedules a retry 6000 ms later. Execution then falls through to
                    // reset the status to nologin, which the retry's guard needs in order to pass.
                    if (i == 7501) {
                        weakHandler.postDelayed({ loginWithNetwork(id, sig) }, 6000)
                    }
                    // Code 6208 logs the app out and shows the login_other toast. It returns
                    // early, so the status stays logining and no report is sent.
                    if (i == 6208) {
                        val app = App.instance()
                        app?.logout()
                        CusToast.view(App.instance(), R.layout.toast_style, R.id.toast_tv, App.mInstance!!.getString(R.string.login_other))
                        return
                    }
                    // For example, after code 7501 the status is nologin, an im_login report
                    // carries code 7501, and the retry 6 s later passes the guard.
                    loginStatus = LoginStatus.nologin
                    reportLog("IM登录失败:$s", i, "im_login")
                }

                override fun onSuccess() {
                    // Push registration starts only after a successful login.
                    loginStatus = LoginStatus.logined
                    registerPush()
                    reportLog("IM登录成功", 0, "im_login")
                }
            })
    }


    /**
     * Storage is opened by identifier alone. When needLogin is set, login follows in both
     * callbacks, so a storage error does not block login.
     */
    private fun initStorage(id: String, sig: String, needLogin: Boolean) {

        val user = TIMUser()
        user.identifier = id
        TIMManager.getInstance().initStorage(user.identifier, object : TIMCallBack {
            override fun onSuccess() {
                LogUtils.i("initStorage success")
                if (needLogin) {
                    loginWithNetwork(id, sig)
                }
            }

            override fun onError(p0: Int, p1: String?) {
                LogUtils.i("initStorage error: code $p0, msg $p1")
                if (needLogin) {
                    loginWithNetwork(id, sig)
                }
            }
        })

    }

    enum class LoginStatus {
        nologin, logining, logined
    }

    /**
     * Starts as nologin. loginWithNetwork moves it to logining, the login callbacks move it to
     * logined or back to nologin, and imLogout resets it.
     */
    private var loginStatus: LoginStatus = LoginStatus.nologin


    /**
     * The status goes back to nologin on both success and failure, so a later imLogin or
     * onConnected can log in again.
     */
    fun imLogout() {


        TIMManager.getInstance().logout(object : TIMCallBack {
            override fun onSuccess() {
                loginStatus = LoginStatus.nologin
            }

            override fun onError(code: Int, desc: String?) {
                loginStatus = LoginStatus.nologin
                LogUtils.e("logout failed. code: $code errmsg: $desc")
            }

        })
    }

    /**
     * Reading IMNotifyUtil.instance initializes it first. Exactly one branch runs, chosen by the
     * brand checks in the order written. A device that matches none of them registers no push
     * service.
     */
    fun registerPush() {
        IMNotifyUtil.instance
        if (IMFunc.isBrandXiaoMi()) {
            MiPushClient.registerPush(
                App.mInstance,
                "YOUR_XIAOMI_APP_ID",
                "YOUR_XIAOMI_APP_KEY"
            )
        } else if (IMFunc.isBrandHuawei()) {
            HMSAgent.init(App.mInstance)
            // Only HMSAgent init and an event post happen here. No Huawei token is handled in this
            // object.
            LiveEventBus.get<Any>("EVENT_HUAWEI_PUSH_REGISTER").post("EVENT_HUAWEI_PUSH_REGISTER")
        } else if (MzSystemUtils.isBrandMeizu(App.mInstance)) {
            PushManager.register(App.mInstance, "", "")
        } else if (IMFunc.isBrandVivo()) {
            // The PushClient and VUpsManager steps both run. An IllegalArgumentException from any
            // of them is logged with device info and ends the vivo setup.
            try {
                val vivoInstance = PushClient.getInstance(App.mInstance!!.applicationContext)
                vivoInstance.initialize()
                vivoInstance.turnOnPush(object : IPushActionListener {
                    override fun onStateChanged(i: Int) {
                        if (i == 0) {
                            LogUtils.i("VIVO推送打开成功")
                        } else {
                            LogUtils.i("VIVO推送打开失败")
                        }
                    }

                })


                val upsInstance = VUpsManager.getInstance()
                upsInstance.turnOnPush(App.mInstance!!.applicationContext, object : UPSTurnCallback {
                    override fun onResult(p0: CodeResult?) {
                        if (p0?.returnCode == 0) {
                            LogUtils.i("VIVO 初始化成功")
                        } else {
                            LogUtils.i("VIVO 初始化失败")
                        }
                    }

                })

                // The token is only logged on return code 0. It is not passed to the IM SDK here.
                upsInstance.registerToken(
                    App.mInstance!!.applicationContext, "YOUR_VIVO_APP_ID",
                    "YOUR_VIVO_APP_KEY", "YOUR_VIVO_APP_SECRET",
                    object : UPSRegisterCallback {
                        override fun onResult(p0: TokenResult?) {
                            if (p0?.returnCode == 0) {
                                LogUtils.i("注册成功 regID = ${p0.token}")
                            } else {
                                LogUtils.i("注册失败")
                            }
                        }
                    }
                )
            } catch (e: IllegalArgumentException) {
                LogUtils.e("不支持该 VIVO 设备推送 ${e.message} 设备信息:${DeviceUtils.getDeviceInfo()}")
            }
        } else if (IMFunc.isBrandOppo()) {
            //判断设备是否支持 OPPO 推送
            if (OppoPushManager.isSupportPush(App.instance())) {
                // The register result arrives in mPushCallback.onRegister. Notification permission
                // is requested right after the register call, without waiting for that result.
                OppoPushManager.getInstance()
                    .register(
                        App.mInstance,
                        "YOUR_OPPO_APP_KEY",
                        "YOUR_OPPO_APP_SECRET",
                        mPushCallback
                    )
                OppoPushManager.getInstance().requestNotificationPermission()
            } else {
                LogUtils.i("不支持该 OPPO 设备推送 设备信息:${DeviceUtils.getDeviceInfo()}")
            }
        }
    }

    /**
     * The report key joins the business tag, the uid and the epoch millis. For example, im_login,
     * uid 42 and time 1000 give im_login421000. A null error is sent as an empty string.
     */
    internal fun reportLog(error: String?, code: Int, busil: String) {
        val time = Date().time
        LogUploadHelper.instance.report(busil,
            busil + FCAccount.mInstance.uid + time, code, error ?: ""
        )
    }

    /**
     * Used only for the delayed login retry.
     */
    private val weakHandler: WeakHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WeakHandler() }

    /**
     * Created lazily. Iteration and changes to it all happen under this object's monitor.
     */
    private val refreshListeners: HashSet<TIMRefreshListener>  by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { hashSetOf<TIMRefreshListener>() }

    private val revokeListeners: HashSet<TIMMessageRevokedListener>  by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { hashSetOf<TIMMessageRevokedListener>() }

    /**
     * Null messages are skipped. App.mInstance!! throws if the app instance is missing.
     */
    private fun createToast(message: String?) {
        if (message != null) {
            CusToast.view(App.mInstance!!.applicationContext, R.layout.toast_style, R.id.toast_tv, message)
        }
    }


    /**
     * OPPO 推送回调
     */
    private val mPushCallback: PushCallback = object : PushAdapter() {
        // Only code 0 passes the register ID on to the IM SDK's offline push, wrapped in a
        // TIMOfflinePushToken with 0L as its first argument. The outcome of that call is only
        // logged.
        override fun onRegister(code: Int,  registerId: String) {
            //通知注册回调
            if (code == 0) {
                LogUtils.i("oppo registerID: $registerId")
                // 离线推送证书 ID
                val token = TIMOfflinePushToken(0L, registerId)
                TIMManager.getInstance().setOfflinePushToken(token, object : TIMCallBack {
                    override fun onError(code: Int, desc: String) {
                        LogUtils.i("setOfflinePushToken err code = $code")
                    }
                    override fun onSuccess() {
                        LogUtils.i("setOfflinePushToken success")
                    }
                })
            } else {
                // The failure code is turned into log text by OppoPushError.ErrorInfo.
                LogUtils.i("注册失败 registerId:${OppoPushError.ErrorInfo(code)}")
            }
        }

        // This and the remaining callbacks only toast and log. Code 0 counts as success and any
        // other value as failure.
        override fun onUnRegister(code: Int) {
            //解除通知注册回调 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("注销成功 -> code=$code")
                LogUtils.i("注销成功 -> code=$code")
            } else {
                createToast("注销失败 -> code=$code")
                LogUtils.i("注销失败 -> code=$code")
            }
        }

        override fun onGetAliases(code: Int, list: List<SubscribeResult>) {
            //获取PUSH别名返回结果 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("获取别名成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
                LogUtils.i("获取别名成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
            } else {
                createToast("获取别名失败 -> code=$code")
                LogUtils.i("获取别名失败 -> code=$code")
            }
        }

        override fun onSetAliases(code: Int, list: List<SubscribeResult>) {
            //设置PUSH别名返回结果 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("设置别名成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
                LogUtils.i("设置别名成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
            } else {
                createToast("设置别名失败 -> code=$code")
                LogUtils.i("设置别名失败 -> code=$code")
            }
        }

        override fun onUnsetAliases(code: Int, list: List<SubscribeResult>) {
            //取消PUSH别名返回结果 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("取消别名成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
                LogUtils.i("取消别名成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
            } else {
                createToast("取消别名失败 -> code=$code")
                LogUtils.i("取消别名失败 -> code=$code")
            }
        }

        override fun onSetTags(code: Int, list: List<SubscribeResult>) {
            //设置PUSH标签返回结果 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("设置标签成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
                LogUtils.i("设置标签成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
            } else {
                createToast("设置标签失败 -> code=$code")
                LogUtils.i("设置标签失败 -> code=$code")
            }
        }

        override fun onUnsetTags(code: Int, list: List<SubscribeResult>) {
            //取消PUSH标签返回结果 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("取消标签成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
                LogUtils.i("取消标签成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
            } else {
                createToast("取消标签失败 -> code=$code")
                LogUtils.i("取消标签失败 -> code=$code")
            }
        }

        override fun onGetTags(code: Int, list: List<SubscribeResult>) {
            //获取PUSH标签返回结果 code = 0 为成功 其它为失败
            if (code == 0) {
                createToast("获取标签成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
                LogUtils.i("获取标签成功 -> code= $code,msg= ${list.toTypedArray().contentToString()}")
            } else {
                createToast("获取标签失败 -> code=$code")
               LogUtils.i("获取标签失败 -> code=$code")
            }
        }

        // The status is reported as normal only when code and status are both 0.
        override fun onGetPushStatus(code: Int,status: Int) {
            //查询Push开启状态返回结果
            if (code == 0 && status == 0) {
                createToast("Push状态正常 -> code=$code,status=$status")
                LogUtils.i("Push状态正常 -> code=$code,status=$status")
            } else {
                createToast("Push状态错误 -> code=$code,status=$status")
                LogUtils.i("Push状态错误 -> code=$code,status=$status")
            }
        }

        override fun onGetNotificationStatus(code: Int, status: Int) {
            //查询通知栏开启状态返回结果
            if (code == 0 && status == 0) {
                createToast("通知状态正常 -> code=$code,status=$status")
                LogUtils.i("通知状态正常 -> code=$code,status=$status")
            } else {
                createToast("通知状态错误 -> code=$code,status=$status")
                LogUtils.i("通知状态错误 -> code=$code,status=$status")
            }
        }

        // The result is toasted and logged whatever it is, with no success check.
        override fun onSetPushTime(code: Int,  result: String) {
            createToast("SetPushTime -> code=$code,result=$result")
            LogUtils.i("SetPushTime -> code=$code,result=$result")
        }
    }

    /**
     * Each batch goes to the conversation manager unchanged, and the method always returns true.
     */
    override fun onNewMessages(messages: MutableList<TIMMessage>): Boolean {
        mConversationMgr.onNewMessage(messages)
        return true
    }

}
