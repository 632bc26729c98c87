/*
 * Gson model that maps the JSON "data" array to a list of strings.
 */
package com.jalbetra.finechat.message.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Stick(@SerializedName("data") var data: List<String>)
