/*
 * Bundles a user object with its restriction records and several profile flags so the whole result
 * can be passed through a Parcel.
 */
package com.jalbetra.finechat.user.entity

import android.os.Parcelable

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.Banned
import com.jalbetra.finechat.mine.model.ForbidPosting
import com.jalbetra.finechat.mine.model.NoSpeaking
import com.jalbetra.finechat.mine.model.User

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class RefreshUserInfo(
    val forbidPosting: ForbidPosting? = null,
    val noSpeaking: NoSpeaking? = null,
    val banned: Banned? = null,
    val sexEditable: Int = 0,
    val showBirthday: Int = 0,
    val loveBellEnable: Boolean? = false,
    val adApplyStatus: Int? = 0,
    val user: User? = null
) : Parcelable
