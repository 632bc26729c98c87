/*
 * Bundles a call's connection state code, a mainCall flag and a call type string.
 */
package com.jalbetra.finechat.rtc.model

import androidx.annotation.Keep

@Keep
data class VideoChatParams(var connectState: Int, var mainCall: Boolean, var callType: String)
