/*
 * Holds a uid plus mutable avatar, badge and isVip, defaulting to empty or zero.
 */
package com.dorritra.framework.data

import androidx.annotation.Keep

@Keep
data class MessageTip(
    val uid: String = "",
    var avatar: String = "",
    var badge: Int = 0,
    var isVip: Int = 0
)
