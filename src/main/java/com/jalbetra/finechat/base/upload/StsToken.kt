/*
 * Carries a set of temporary upload credentials (secret, token, expiration and key id, plus an
 * integer status) and parcels them so they can pass between Android components. The Parcel
 * constructor and writeToParcel must keep the same field order, or values land in the wrong
 * properties.
 */
package com.jalbetra.finechat.base.upload

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * 阿里OSS上传模块秘钥配置信息
 */
@Keep
class StsToken(
    val AccessKeySecret: String? = "",
    val StatusCode: Int = 0,
    val SecurityToken: String? = "",
    val Expiration: String? = "",
    val AccessKeyId: String? = ""
) : Parcelable {

    /**
     * Reads secret, status, token, expiration, then id; a null string written earlier reads back
     * as null, not the empty default.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(AccessKeySecret)
        parcel.writeInt(StatusCode)
        parcel.writeString(SecurityToken)
        parcel.writeString(Expiration)
        parcel.writeString(AccessKeyId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds the static creator it needs to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<StsToken> {
        override fun createFromParcel(parcel: Parcel): StsToken {
            return StsToken(parcel)
        }

        override fun newArray(size: Int): Array<StsToken?> {
            return arrayOfNulls(size)
        }
    }

}
