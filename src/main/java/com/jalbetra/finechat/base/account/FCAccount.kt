/*
 * Holds the logged-in Account in memory and persists it as JSON in two places: a global pointer to
 * the current uid, and the account detail in a store obtained with that uid. initAccount restores
 * the account from storage. saveAccount, updateTokenData, updateUserInfo and Update.commit change
 * fields and rewrite the stored JSON. The account lives in the companion object, so every
 * FCAccount instance and every Update shares it. lmqToken either returns the cached messaging
 * token or refreshes it over the network and merges the result.
 */
package com.jalbetra.finechat.base.account

import android.content.Context
import android.text.TextUtils
import androidx.annotation.StringRes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.SPUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.account.remote.TokenService
import com.jalbetra.finechat.base.network.RetrofitService
import com.jalbetra.finechat.base.network.gson.BooleanTypeAdapter
import com.jalbetra.finechat.base.network.gson.IntegerTypeAdapter
import com.jalbetra.finechat.base.network.transform.CommonTransformer
import com.jalbetra.finechat.message.model.LMQToken
import com.jalbetra.finechat.mine.model.Account
import com.jalbetra.finechat.mine.model.Banned
import com.jalbetra.finechat.mine.model.ForbidPosting
import com.jalbetra.finechat.mine.model.NoSpeaking
import com.jalbetra.finechat.mine.model.User
import io.reactivex.Observable

/**
 * 登陆账号相关信息管理
 *
 */
class FCAccount {

    // the callers read these both as properties and through the get/is functions below
    val uid @JvmName("uid") get() = getUid()
    /**
     * The JvmName renames keep these property getters from compiling to getUid(), getCurAccount()
     * and isLogin(), which would clash with the functions of the same names below.
     */
    val curAccount @JvmName("curAccount") get() = getCurAccount()
    val isLogin @JvmName("isLoginValue") get() = isLogin()

    fun initAccount() {
        // Restoring takes two steps: the global store gives the current uid, then that uid's store
        // gives the account JSON. If either value is empty, mAccount is left unchanged.
        val curUid = SPUtils.getInstance().getString(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_CURRENT_LOGIN_UID)
        if (!TextUtils.isEmpty(curUid)) {
            // 获取存储的当前账号信息
            val detail =
                SPUtils.getInstance(curUid).getString(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_ACCOUNT_DETAIL)
            if (!TextUtils.isEmpty(detail)) {
                mAccount = gson.fromJson(detail, Account::class.java)
            }
        }
    }

    /**
     * 判断是否登陆
     *
     * @return true: 已登陆, false: 未登陆
     */
    fun isLogin(): Boolean {
        if (mAccount == null) return false
        // Login requires both a non-empty token and a non-empty sig. jToken and lmqToken are not
        // checked.
        if (mAccount?.token.isNullOrEmpty()) return false
        if (mAccount?.sig.isNullOrEmpty()) return false
        return true
    }

    val token: String?
        get() = mAccount?.token

    val jToken: String?
        get() = mAccount?.jToken

    fun getUid(): String? {
        // Returns an empty string rather than null when no account is loaded.
        return mAccount?.uid ?: ""
    }

    fun getUser(): User? {
        return mAccount?.user
    }

    /**
     * 用户是否被封
     *
     */
    fun checkBanned(context: Context, @StringRes titleRes: Int, showDialog: Boolean = true): Boolean {
        // unBlockTime is in seconds. It is compared with the current milliseconds divided by 1000,
        // and multiplied by 1000 for display. For example, at 5_000_500 ms "now" is 5_000 s, so an
        // unBlockTime of 5_060 counts as banned for 60 more seconds.
        var isBanned = false
        mAccount?.banned?.let {
            // showDialog only controls the dialog; the returned value is the same either way.
            if (showDialog && it.unBlockTime > System.currentTimeMillis() / 1000) {
                DialogView.create(context)
                    .setTitles(titleRes)
                    .setContent(
                        context.getString(R.string.banned_tip_text,
                                DateUtils.long2String(it.unBlockTime.toLong() * 1000))
                    ).setOnlySure().show()
            }
            if (it.unBlockTime > System.currentTimeMillis() / 1000) {
                isBanned = true
            }
        }

        return isBanned
    }

    /**
     * 账号信息保存
     */
    fun saveAccount(account: Account) {
        // An account with an empty uid is ignored: neither memory nor storage changes.
        if (!TextUtils.isEmpty(account.uid)) {
            mAccount = account
            SPUtils.getInstance(account.uid).put(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_ACCOUNT_DETAIL, gson.toJson(account))
            SPUtils
                .getInstance()
                .put(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_CURRENT_LOGIN_UID, account.uid)
        }
    }

    /**
     * 更新token等参数
     */
    fun updateTokenData(account: Account) {
        mAccount?.let { it ->
            if (it.uid == account.uid) {
                it.sig = account.sig
                it.token = account.token
                it.jToken = account.jToken
                it.lmqToken = account.lmqToken

                SPUtils.getInstance(it.uid).put(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_ACCOUNT_DETAIL, gson.toJson(mAccount))
            }
        }
    }

    /**
     * 更新用户信息
     */
    fun updateUserInfo(account: Account) {
        mAccount?.let { it ->
            if (it.uid == account.uid) {
                // These two fields are overwritten even with null, whereas user is replaced only
                // when the incoming one is non-null.
                it.forbidPosting = account.forbidPosting
                it.noSpeaking = account.noSpeaking
                if (account.user != null) {
                    it.user = account.user
                }

                SPUtils.getInstance(it.uid).put(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_ACCOUNT_DETAIL, gson.toJson(it))
            }
        }
    }

    /**
     * 获取账号信息
     */
    fun getCurAccount(): Account? {
        return mAccount
    }

    /**
     * 退出
     */
    fun logout() {
        // Only the in-memory account and the current-uid pointer are removed. The detail stored
        // under the uid stays, but initAccount cannot reach it until saveAccount sets the pointer
        // again.
        mAccount = null
        SPUtils.getInstance().remove(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_CURRENT_LOGIN_UID)
    }

    fun lmqToken(): Observable<LMQToken?>? {
        // Returns null instead of an Observable when no account or no lmqToken is loaded, so
        // callers must check for null.
        if (mAccount == null || mAccount?.lmqToken == null) return null

        val lmqToken = mAccount!!.lmqToken!!
        // expireTime is compared with milliseconds. An expired token triggers refreshToken, and
        // the returned Account is merged through updateTokenData before its lmqToken is emitted.
        // No scheduler is applied here.
        return if (lmqToken.expireTime < System.currentTimeMillis()) {
            RetrofitService
                .createService(TokenService::class.java)
                .refreshToken()
                .compose(CommonTransformer())
                .map { account: Account ->
                    updateTokenData(account)
                    account.lmqToken
                }
        } else {
            Observable.just(mAccount!!.lmqToken)
        }
    }

    companion object {
        /**
         * The single account state shared by all FCAccount instances and read directly by
         * Update.commit.
         */
        private var mAccount: Account? = null

        /**
         * mInstance, instance, getMInstance() and getInstance() all give the same object.
         */
        @JvmField
        val mInstance = FCAccount()
        @JvmField
        val instance = mInstance
        fun getMInstance() = mInstance

        /**
         * The adapters for boxed Boolean and Int apply to both reading and writing the stored
         * account JSON.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
                .registerTypeAdapter(Int::class.javaObjectType, IntegerTypeAdapter())
                .create()
        }

        fun getInstance(): FCAccount = mInstance

        const val KEY_ACCOUNT_DETAIL = "ACCOUNT_DETAIL"
        const val KEY_CURRENT_LOGIN_UID = "CURRENT_LOGIN_UID"
    }

    /**
     * Collects a partial change to the loaded account. Each setter returns the same object for
     * chaining, and nothing takes effect until commit.
     */
    class Update {
        private var user: User? = null
        private var noSpeaking: NoSpeaking? = null
        private var forbidPosting: ForbidPosting? = null
        private var loveBellEnable: Boolean? = null
        private var banned: Banned? = null
        private var adApplyStatus: Int? = null

        companion object {
            fun create(): Update = Update()
        }

        fun setUser(user: User?): Update {
            this.user = user
            return this
        }

        fun setNoSpeaking(noSpeaking: NoSpeaking?): Update {
            this.noSpeaking = noSpeaking
            return this
        }

        fun setForbidPosting(forbidPosting: ForbidPosting?): Update {
            this.forbidPosting = forbidPosting
            return this
        }

        fun setLoveBellEnable(loveBellEnable: Boolean?): Update {
            this.loveBellEnable = loveBellEnable
            return this
        }

        fun setBanned(banned: Banned?): Update {
            this.banned = banned
            return this
        }

        fun setAdApplyStatus(adApplyStatus: Int?): Update {
            this.adApplyStatus = adApplyStatus
            return this
        }

        fun commit() {
            // Does nothing when no account is loaded. Unlike updateUserInfo, there is no uid
            // check.
            mAccount?.let {
                user?.let { u ->
                    it.user = u
                }
                // Unlike user, these five fields are assigned even if their setter was never
                // called, so an unset field becomes null on the account.
                it.noSpeaking = noSpeaking
                it.forbidPosting = forbidPosting
                it.banned = banned
                it.loveBellEnable = loveBellEnable
                it.adApplyStatus = adApplyStatus

                SPUtils.getInstance(it.uid).put(com.jalbetra.finechat.base.account.FCAccount.Companion.KEY_ACCOUNT_DETAIL, FCAccount.gson.toJson(mAccount))
            }
        }
    }
}
