/*
 * Carries one detail record, including an owner User, and implements Parcelable by hand so it can
 * travel in Bundles or Intents. writeToParcel and the Parcel constructor must handle fields in the
 * same order, because a Parcel stores no field names.
 */
package com.jalbetra.finechat.find.remote.resp

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.jalbetra.finechat.mine.model.User

@Keep
data class DetailResp(
    var category: Int = 0,
    var name: String? = null,
    var editable: Boolean = false,
    var subscribe: Boolean = false,
    var intro: String? = null,
    var owner: User? = null,
    var ownerId: String? = null,
    var hasDailyHot: Int = 0,
    var id: Long = 0,
    var mode: Int
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; any nonzero byte becomes true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readParcelable(User::class.java.classLoader),
        parcel.readString(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(category)
        parcel.writeString(name)
        // Each Boolean is stored as a single byte, 1 or 0.
        parcel.writeByte(if (editable) 1 else 0)
        parcel.writeByte(if (subscribe) 1 else 0)
        parcel.writeString(intro)
        // User must be Parcelable; the constructor reads it back with User's class loader.
        parcel.writeParcelable(owner, flags)
        parcel.writeString(ownerId)
        parcel.writeInt(hasDailyHot)
        parcel.writeLong(id)
        parcel.writeInt(mode)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets the Android framework rebuild instances and typed arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<DetailResp> {
        override fun createFromParcel(parcel: Parcel): DetailResp {
            return DetailResp(parcel)
        }

        override fun newArray(size: Int): Array<DetailResp?> {
            return arrayOfNulls(size)
        }
    }
}
