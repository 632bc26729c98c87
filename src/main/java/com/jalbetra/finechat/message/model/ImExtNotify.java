/*
 * Models the notification payload carried in a custom IM element, such as a like or an add-friend
 * event, with its source user and post. parse turns a received element into an instance. compareTo
 * orders instances newest first. The parcel constructor and writeToParcel share one field order
 * that must stay aligned.
 */
package com.jalbetra.finechat.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.dorritra.framework.utils.JsonUtil;
import com.jalbetra.finechat.find.model.Blog;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;

/************************************************
 * 功能说明: 消息体中ext 自定义通知类型
 ************************************************/
@Keep
public class ImExtNotify implements Comparable<ImExtNotify>, Parcelable {

    /**
     * These are the known values of type. The type field itself is a free string and is never
     * checked against them.
     */
    public static final String TYPE_LIKE = "like";
    public static final String TYPE_ADD_FRIEND = "addFriend";
    @Expose
    public String type;

    @Expose
    public ImAuthor srcUser;

    @Expose
    public ImBlog blog;

    @Expose
    public long sendTime;

    @Expose
    public String message;

    protected ImExtNotify(Parcel in) {
        type = in.readString();
        srcUser = in.readParcelable(ImAuthor.class.getClassLoader());
        blog = in.readParcelable(Blog.class.getClassLoader());
        sendTime = in.readLong();
        message = in.readString();
    }

    public static final Creator<ImExtNotify> CREATOR = new Creator<ImExtNotify>() {
        @Override
        public ImExtNotify createFromParcel(Parcel in) {
            return new ImExtNotify(in);
        }

        @Override
        public ImExtNotify[] newArray(int size) {
            return new ImExtNotify[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeParcelable(srcUser, flags);
        dest.writeParcelable(blog, flags);
        dest.writeLong(sendTime);
        dest.writeString(message);
    }

    /**
     * Decodes the element's bytes as UTF-8 JSON and maps them onto this class. When the JSON also
     * has an extra object, that object is parsed too, and its blog and srcUser replace the
     * top-level ones, even with null if extra lacks them. Any exception, including an element that
     * is not a TIMCustomElem, prints a stack trace and yields null.
     */
    public static ImExtNotify parse(TIMElem elem) {
        try {
            TIMCustomElem customElem = (TIMCustomElem) elem;

            String json = new String(customElem.getData(), "utf-8");
            ImExtNotify extNotify = JsonUtil.fromJson(json, ImExtNotify.class);
            JsonObject extJson = JsonUtil.fromJson(json);
            // extra 中的 blog 和 srcUser 覆盖外层的值
            if (extJson != null && extJson.has("extra")) {
                ImExtNotify extNotifyExtra = JsonUtil.fromJson(extJson.getAsJsonObject("extra"), ImExtNotify.class);
                extNotify.blog = extNotifyExtra.blog;
                extNotify.srcUser = extNotifyExtra.srcUser;
            }

            return extNotify;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int compareTo(@NonNull ImExtNotify imExtNotify) {
        // The larger sendTime sorts first. For example, with this.sendTime 200 and the other 100,
        // the difference is 100 - 200 = -100, so the method returns -1 and the newer item is
        // placed ahead.
        long compareResult = imExtNotify.sendTime - this.sendTime;
        if (compareResult > 0)
            return 1;
        else if (compareResult < 0)
            return -1;
        return 0;
    }


}
