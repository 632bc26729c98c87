/*
 * Holds a mutable name and size pair, both defaulting to null.
 */
package com.jalbetra.finechat.user.model

import androidx.annotation.Keep

@Keep
data class CacheData(var name: String? = null, var size: String? = null)
