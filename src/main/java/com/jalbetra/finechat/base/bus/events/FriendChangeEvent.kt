/*
 * A bus event for one friend's change that carries the uid, contact flag, optional remark and
 * action, and is kept from code shrinking.
 */
package com.jalbetra.finechat.base.bus.events

import androidx.annotation.Keep

@Keep
data class FriendChangeEvent(
    val friendUid: String,
    val isContact: Boolean,
    val remark: String?,
    val action: FriendChangeAction
)
