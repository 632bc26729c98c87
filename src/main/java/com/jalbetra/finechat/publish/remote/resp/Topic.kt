/*
 * Holds one topic record and makes it Parcelable so it can travel in a Bundle or Intent.
 * writeToParcel writes the nine properties in declaration order, and the Parcel constructor reads
 * them back in that same order. CREATOR rebuilds each Topic through that constructor.
 */
package com.jalbetra.finechat.publish.remote.resp

import android.os.Parcel
import android.os.Parcelable

data class Topic(
    val parentTopic: Int = 0,
    val isRecommend: Int = 0,
    val orderInGroup: Int = 0,
    val loveGroup: Int = 0,
    var name: String = "",
    val parentTopicName: String = "",
    val icon: String = "",
    var id: Long = 0,
    var title: String = ""
) : Parcelable {
    /**
     * Reads must match writeToParcel in order and type: four Ints, three Strings, a Long, then a
     * String. Reordering either side silently shifts values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(parentTopic)
        parcel.writeInt(isRecommend)
        parcel.writeInt(orderInGroup)
        parcel.writeInt(loveGroup)
        parcel.writeString(name)
        parcel.writeString(parentTopicName)
        parcel.writeString(icon)
        parcel.writeLong(id)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Topic> {
        override fun createFromParcel(parcel: Parcel): Topic {
            return Topic(parcel)
        }

        override fun newArray(size: Int): Array<Topic?> {
            return arrayOfNulls(size)
        }
    }
}
