/*
 * Mutable record of one file's name, size, type, dimensions and duration, defaulting to empty or
 * zero.
 */
package com.jalbetra.finechat.base.upload.oss.mode

import androidx.annotation.Keep

@Keep
data class MultiUploadInfo(
    var fileName: String? = "",
    var fileSize: String? = "",
    var uploadType: String? = "",
    var width: Float = 0F,
    var height: Float = 0F,
    var duration: Float = 0F
)
