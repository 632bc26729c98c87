/*
 * Carries a feed post attached to an IM message, filled from JSON by Gson and passed between
 * components as a Parcel. Fields are written and read in one fixed order that differs from
 * declaration order: ownerId and ChannelId come after mode, and the image list, video and desc
 * come last. Any new field must be added at the same spot in both writeToParcel and the parcel
 * constructor.
 */
package com.jalbetra.finechat.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalbetra.finechat.find.model.Image;
import com.jalbetra.finechat.find.model.Video;

import java.util.List;

/************************************************
 * 功能说明: 动态
 ************************************************/
@Keep
public class ImBlog implements Parcelable {
    /**
     * Gson fills blogId from either the blogId key or the id key. If both appear in one object,
     * the one read last wins.
     */
    @Expose
    @SerializedName(value = "blogId", alternate = "id")
    public Long blogId;
    /**
     * ChannelId is filled from the ids key, not from a key named after the field.
     */
    @SerializedName(value = "ids")
    public Long ChannelId;
    @SerializedName(value = "bid")
    public Long bid;
    @SerializedName(value = "category")
    public int category;
    @SerializedName(value = "status")
    public int status;
    @SerializedName(value = "ownerId")
    public String ownerId;
    @SerializedName(value = "name")
    public String name;
    @SerializedName(value = "cover")
    public String cover;
    @Expose
    public String desc;
    @Expose
    public List<Image> imgs;
    @Expose
    public Video video;
    @SerializedName(value = "createTime")
    public String createTime;
    @SerializedName(value = "intro")
    public String intro;
    @SerializedName(value = "mode")
    public int mode;
    /**
     * iosVersion is static, so every instance shares it. It is never parcelled, and Gson skips
     * static fields by default.
     */
    public static String iosVersion = "";

    /**
     * The read order here must stay in step with writeToParcel. blogId, bid and ChannelId are each
     * preceded by a presence byte, 0 for null and 1 for a value.
     */
    protected ImBlog(Parcel in) {
        if (in.readByte() == 0) {
            blogId = null;
        } else {
            blogId = in.readLong();
        }
        // bid and ChannelId carry a presence byte as well, so null values survive the round trip.
        if (in.readByte() == 0) {
            bid = null;
        } else {
            bid = in.readLong();
        }
        category = in.readInt();
        status = in.readInt();
        name = in.readString();
        cover = in.readString();
        createTime = in.readString();
        intro = in.readString();
        mode = in.readInt();
        ownerId = in.readString();
        if (in.readByte() == 0) {
            ChannelId = null;
        } else {
            ChannelId = in.readLong();
        }
        // The image list is rebuilt with Image.CREATOR to mirror writeTypedList. A null list
        // written there comes back as null, not as an empty list.
        imgs = in.createTypedArrayList(Image.CREATOR);
        video = in.readParcelable(Video.class.getClassLoader());
        desc = in.readString();
    }

    public static final Creator<ImBlog> CREATOR = new Creator<ImBlog>() {
        @Override
        public ImBlog createFromParcel(Parcel in) {
            return new ImBlog(in);
        }

        @Override
        public ImBlog[] newArray(int size) {
            return new ImBlog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Example: with blogId 42 and bid null, this writes byte 1 and long 42, then a single byte 0
     * for bid, and then category. The parcel constructor reads the same sequence back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (blogId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(blogId);
        }
        if (bid == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(bid);
        }
        dest.writeInt(category);
        dest.writeInt(status);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(createTime);
        dest.writeString(intro);
        dest.writeInt(mode);
        dest.writeString(ownerId);
        if (ChannelId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ChannelId);
        }
        dest.writeTypedList(imgs);
        dest.writeParcelable(video, flags);
        dest.writeString(desc);
    }

}
