/*
 * Holds the IM SDK app id and account type getters, plus the preference keys and action names used
 * by messaging code.
 */
package com.jalbetra.finechat.message

object MsgConstant {

    private val TEST_APPID = 0

    private val TEST_ACCOUNT_TYPE = "TEST_ACCOUNT_TYPE_PLACEHOLDER"

    //腾讯云 IM 的 SDKAppId
    private var ONLINE_APPID = 0

    //IM 账户类型
    private var ONLINE_ACCOUNT_TYPE = "ONLINE_ACCOUNT_TYPE_PLACEHOLDER"

    /**
     * These getters return the online values, and the test constants are never read here.
     */
    fun avSdkId(): Int {
        return ONLINE_APPID
    }

    fun avAccountType(): String {
        return ONLINE_ACCOUNT_TYPE
    }

    /**
     * Callers can read this value anywhere, but only this object can assign it.
     */
    var DIRTY_WORD_PREFIX = "same02, "
        private set

    @JvmField
    val SP_APPLY_COUNT = "sp_apply_count"
    @JvmField
    val FLAG_UPDATE_COMMENT_MSG_COUNT = "flag_update_comment_msg_count"
    @JvmField
    val FLAG_UPDATE_PRAISE_MSG_COUNT = "flag_update_praise_msg_count"
    @JvmField
    val FLAG_UPDATE_DYNAMIC_MSG_COUNT = "flag_update_dynamic_msg_count"

    @JvmField
    val ACTION_APPLY_FRIEND = "action_apply_friend"
    @JvmField
    val ACTION_CANCEL_FRIEND = "action_cancel_friend"

    @JvmField
    val TEXT_MSG_FAILED_FOR_TOO_LOGNG = 85
}
