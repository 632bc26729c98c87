/*
 * Gson response model holding the server's action string, defaulting to empty.
 */
package com.jalbetra.finechat.login.remote.resp

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class VerifyPhoneResp(
    @SerializedName("action") val action: String = ""
)
