/*
 * Payload holding a mutable list of topic Groups. It is Parcelable, written and read as a typed
 * list through Groups.CREATOR, so the list must be read back in the same order it was written.
 */
package com.jalbetra.finechat.publish.remote.resp

import android.os.Parcel
import android.os.Parcelable

import com.jalbetra.finechat.publish.model.Groups

data class PublishTelevisionGroup(
    val groups: MutableList<Groups>
) : Parcelable {
    /**
     * The !! throws a NullPointerException if the parcel holds a null list marker. writeToParcel
     * here always writes a non-null list, so this only fails on parcels written elsewhere.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Groups.CREATOR)!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(groups)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the platform finds it by reflection when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<PublishTelevisionGroup> {
        override fun createFromParcel(parcel: Parcel): PublishTelevisionGroup {
            return PublishTelevisionGroup(parcel)
        }

        override fun newArray(size: Int): Array<PublishTelevisionGroup?> {
            return arrayOfNulls(size)
        }
    }
}
