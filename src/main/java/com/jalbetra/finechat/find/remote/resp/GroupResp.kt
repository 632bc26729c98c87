/*
 * A nullable mutable Groups list; @Parcelize generates the Parcelable code, so Groups must be
 * Parcelable too.
 */
package com.jalbetra.finechat.find.remote.resp

import android.os.Parcelable

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Groups

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class GroupResp(
    val groups: MutableList<Groups>?
) : Parcelable
