/*
 * Holds signed form fields for one upload; Parcelize generates the parcel code from the
 * constructor properties.
 */
package com.jalbetra.finechat.base.upload

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
class UploadConfig(
    var OSSAccessKeyId: String, var policy: String, var Signature: String,
    var success_action_status: Int = 200, var key: String, var callback: String
) : Parcelable
