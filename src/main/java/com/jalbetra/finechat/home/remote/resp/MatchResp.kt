/*
 * Wraps one nullable User; @Keep stops code shrinking from removing or renaming it.
 */
package com.jalbetra.finechat.home.remote.resp

import androidx.annotation.Keep
import com.jalbetra.finechat.mine.model.User

@Keep
data class MatchResp(
    val user: User?
)
