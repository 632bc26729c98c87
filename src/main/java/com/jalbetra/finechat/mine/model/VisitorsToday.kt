/*
 * Parcelable holder for today's page views, total views and unique visitors.
 */
package com.jalbetra.finechat.mine.model

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class VisitorsToday(val pageView: Int, val totalView: Int, val uniqueVisitor: Int) : Parcelable
