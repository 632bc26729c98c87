/*
 * Wraps a single SubTopic under the key channel so it can be filled from JSON by Gson and carried
 * inside a Parcel.
 */
package com.jalbetra.finechat.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.jalbetra.finechat.find.model.SubTopic;

/************************************************
 * 功能说明: 推送带圈子的Bean
 ************************************************/
public class ExtraChannel implements Parcelable {
    @Expose
    public SubTopic channel;

    /**
     * Only the parcel constructor exists, so instances come from CREATOR or from Gson. The channel
     * is read with SubTopic's class loader, mirroring writeToParcel, and a null channel
     * round-trips as null.
     */
    protected ExtraChannel(Parcel in) {
        channel = in.readParcelable(SubTopic.class.getClassLoader());
    }

    public static final Creator<ExtraChannel> CREATOR = new Creator<ExtraChannel>() {
        @Override
        public ExtraChannel createFromParcel(Parcel in) {
            return new ExtraChannel(in);
        }

        @Override
        public ExtraChannel[] newArray(int size) {
            return new ExtraChannel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(channel, i);
    }
}
