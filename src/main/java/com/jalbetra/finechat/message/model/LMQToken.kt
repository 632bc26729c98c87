/*
 * Parcelable token record; @Parcelize generates the parceling code from the constructor
 * properties. expireTime, code, message and success have no defaults and must be passed.
 */
package com.jalbetra.finechat.message.model

import android.annotation.SuppressLint
import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Keep
@Parcelize
data class LMQToken(
    val topic: String = "",
    val serverTopic: String = "",
    val host: String = "",
    val expireTime: Long,
    val token: String = "",
    val client: String = "",
    val code: Int,
    val message: String,
    val success: Boolean
):Parcelable
