/*
 * Mutable holder for the signed-in account's ids, tokens, restrictions and follow-up flags. Every
 * field has a default, so an empty Account can be built and filled in later.
 */
package com.jalbetra.finechat.mine.model

import androidx.annotation.Keep
import com.jalbetra.finechat.message.model.LMQToken

/** The signed-in account: the login reply, kept by FCAccount. */
@Keep
class Account(
    var uid: String = "",
    var sig: String = "",
    var token: String = "",
    var jToken: String? = null,
    var lmqToken: LMQToken? = null,
    var user: User? = null,
    var banned: Banned? = null,
    var forbidPosting: ForbidPosting? = null,
    var noSpeaking: NoSpeaking? = null,
    var loveBellEnable: Boolean? = null,
    var adApplyStatus: Int? = null,
    var shouldBindPhone: Boolean = false,
    var shouldSetProfile: Boolean = false,
    var shouldSetPwd: Boolean = false,
    var isLogout: Boolean = false
) {
    /**
     * True only when adApplyStatus is 2; null or any other status gives false.
     */
    val isAdApplySucc: Boolean
        get() = adApplyStatus == 2
}
