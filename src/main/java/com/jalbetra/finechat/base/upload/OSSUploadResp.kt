/*
 * Gson-mapped upload reply holding the OSS upload settings under "oss" and the target host under
 * "host".
 */
package com.jalbetra.finechat.base.upload

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OSSUploadResp(
        @SerializedName("oss")
        var oss: UploadConfig,
        @SerializedName("host")
        var host: String)
