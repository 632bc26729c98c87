/*
 * Parcelable page of visit records, where more marks further pages and prev mirrors the request
 * parameter of that name.
 */
package com.jalbetra.finechat.mine.remote.resp

import android.os.Parcelable

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.HaveSeen

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class HaveSeenResp(val list: List<HaveSeen>?, val more: Boolean = false, val prev: Long) : Parcelable
