/*
 * Holds one topic entry, with its cover, subscription flag, unread count and latest Blog, and
 * passes it between Android components as a Parcelable. The secondary constructor rebuilds an
 * instance by reading fields in exactly the order writeToParcel writes them, so the two must
 * change together; CREATOR hands each parcel to that constructor.
 */
package com.jalbetra.finechat.find.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
data class SubTopic(
    val id: Long = 0,
    val name: String = "",
    val text: String = "",
    val cover: String = "",
    var subscribe: Boolean = false,
    val unreadNum: Long = 0,
    val category: Int = 0,
    val createTime: String = "",
    val editable: Boolean = false,
    val intro: String = "",
    val lastBlog: Blog? = null,
    val mode: Int = 0,
    val ownerId: String = "",
    val status: Int = 0,
) : Parcelable {
    /**
     * Declared outside the primary constructor, so it is not parceled and is left out of equals,
     * hashCode, copy and toString; after a parcel round trip it comes back null.
     */
    @Expose(serialize = false, deserialize = false)
    var childTypes: List<Int>? = null

    /**
     * Each !! throws if a string slot reads back null, which writeToParcel does not produce for
     * these non-null properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readParcelable(Blog::class.java.classLoader),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(text)
        parcel.writeString(cover)
        // Booleans travel as one byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte(if (subscribe) 1 else 0)
        parcel.writeLong(unreadNum)
        parcel.writeInt(category)
        parcel.writeString(createTime)
        parcel.writeByte(if (editable) 1 else 0)
        parcel.writeString(intro)
        parcel.writeParcelable(lastBlog, flags)
        parcel.writeInt(mode)
        parcel.writeString(ownerId)
        parcel.writeInt(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubTopic> {
        override fun createFromParcel(parcel: Parcel): SubTopic {
            return SubTopic(parcel)
        }

        override fun newArray(size: Int): Array<SubTopic?> {
            return arrayOfNulls(size)
        }
    }
}
