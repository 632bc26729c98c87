/*
 * Payload holding a mutable list of Topics, shared by topic search and group-topic listing. It is
 * Parcelable through a typed list using Topics.CREATOR, and it mirrors PublishTelevisionGroup in
 * structure.
 */
package com.jalbetra.finechat.publish.remote.resp

import android.os.Parcel
import android.os.Parcelable

import com.jalbetra.finechat.publish.model.Topics

data class PublishTelevisionResp(
    val topics: MutableList<Topics>
) : Parcelable {
    /**
     * The !! throws if the parcel contains a null list marker. That cannot happen for parcels
     * produced by writeToParcel below, which always writes the non-null topics.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Topics.CREATOR)!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(topics)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR is what the platform uses to rebuild instances and arrays from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PublishTelevisionResp> {
        override fun createFromParcel(parcel: Parcel): PublishTelevisionResp {
            return PublishTelevisionResp(parcel)
        }

        override fun newArray(size: Int): Array<PublishTelevisionResp?> {
            return arrayOfNulls(size)
        }
    }
}
