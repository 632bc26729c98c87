/*
 * Groups a list of cities under one name; each city is a citycode and name pair that can be passed
 * through an Android Parcel using its CREATOR.
 */
package com.dorritra.framework.data

/**
 * @param name 城市名称
 * @param cities 城市列表数据
 */
class CityData(val name: String, val cities: List<CityChildData>) {
    data class CityChildData(val citycode: String, val name: String) : android.os.Parcelable {
        /**
         * Reads citycode and then name, in the same order writeToParcel writes them; a null string
         * read from the parcel throws.
         */
        constructor(parcel: android.os.Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!
        ) {
        }

        override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
            parcel.writeString(citycode)
            parcel.writeString(name)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android calls this to rebuild cities from a Parcel.
         */
        companion object CREATOR : android.os.Parcelable.Creator<CityChildData> {
            override fun createFromParcel(parcel: android.os.Parcel): CityChildData {
                return CityChildData(parcel)
            }

            override fun newArray(size: Int): Array<CityChildData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
