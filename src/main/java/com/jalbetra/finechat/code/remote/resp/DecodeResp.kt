/*
 * Holds a decoded code's action and its optional key-value payload.
 */
package com.jalbetra.finechat.code.remote.resp

import androidx.annotation.Keep

import java.util.HashMap

@Keep
data class DecodeResp(var action: String, var data: HashMap<String,Any>?)
