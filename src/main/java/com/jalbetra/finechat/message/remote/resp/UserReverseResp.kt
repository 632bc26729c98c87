/*
 * Describes a remote user's relationship and client details as seen from the current user.
 * Platform checks compare the platform string exactly against "iOS" or "Android". The version
 * checks need a non-null appVersion and the matching platform before they ask
 * VersionUtils.versionGT.
 */
package com.jalbetra.finechat.message.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.base.util.VersionUtils

@Keep
data class UserReverseResp(
    val status: Int,
    val uid: String,
    val appVersion: String? = "",
    val sex: Int,
    val platform: String = "",
    val msgNeedForReportTip: Int,
    val remarkForMe: String?,
    val isBlack: Boolean,
    val isBlackMe: Boolean,
    val recMsgNeedForRtc: Int,
    val isContact: Boolean,
    val forbid: Boolean = false,
    val forbidMsg: String? = "", //封号信息
    var showAd: Boolean? = false,
    var showAdMsg: String? = ""
) {
    /**
     * The match is exact and case-sensitive, so the empty default platform makes both isIOS and
     * isAndroid false.
     */
    val isIOS: Boolean
        get() = "iOS" == platform

    val isAndroid: Boolean
        get() = "Android" == platform

    fun isIOSGT(gtVersion: String): Boolean {
        // A null appVersion returns false without calling versionGT.
        return if (appVersion == null) {
            false
        } else isIOS && VersionUtils.versionGT(appVersion, gtVersion)
    }

    fun isAndroidGT(gtVersion: String): Boolean {
        return if (appVersion == null) {
            false
        } else isAndroid && VersionUtils.versionGT(appVersion, gtVersion)
    }

}
