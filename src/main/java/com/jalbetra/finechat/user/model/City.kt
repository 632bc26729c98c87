/*
 * Carries a city code and name through Android Parcels: writeToParcel writes both strings, and
 * CREATOR rebuilds a City through the Parcel constructor.
 */
package com.jalbetra.finechat.user.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class City(val citycode: String, val name: String) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, and throws if either string is null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(citycode)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<City> {
        override fun createFromParcel(parcel: Parcel): City {
            return City(parcel)
        }

        override fun newArray(size: Int): Array<City?> {
            return arrayOfNulls(size)
        }
    }

}
