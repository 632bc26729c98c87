/*
 * Splash ad record; @Parcelize generates the Parcelable code from the constructor properties, so
 * it can be passed in an Intent or Bundle.
 */
package com.jalbetra.finechat.base.util.advertising.remote

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Splash(
    val adId : String,
    val appId : String,
    val brand : Int,
    val duration : Long,
    val id : Int,
    val skip : Int,
    val source : String,
    val status : Int
):Parcelable
