/*
 * Immutable match record; @Keep stops shrinkers renaming its fields.
 */
package com.jalbetra.finechat.message.model

import androidx.annotation.Keep

@Keep
data class ImMatchInfo(
    val uid: String,
    val locationName: String,
    val constellation: Int,
    val dis: Float,
    val desc: String
)
