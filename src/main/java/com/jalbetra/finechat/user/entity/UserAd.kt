/*
 * Holds click and show counts per day, with clickRate and amount kept as strings.
 */
package com.jalbetra.finechat.user.entity

import androidx.annotation.Keep

/**
 * No property has a default, so every value must be supplied.
 */
@Keep
data class UserAd(
    val day: String, val clickCount: Int, val showCount: Int, val clickRate: String, val amount: String
)
