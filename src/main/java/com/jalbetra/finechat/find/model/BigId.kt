package com.jalbetra.finechat.find.model

import androidx.annotation.Keep

/** type: see find.PhotoType */
@Keep
data class BigId(val id: Long = 0, val type: Int = 0)
