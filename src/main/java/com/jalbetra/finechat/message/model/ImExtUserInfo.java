/*
 * Describes the ext payload of custom IM messages that carry user info: a type, an optional
 * channel wrapper, the source user, a post and a send time. On the sending side, getCustomExtElem
 * turns a User or ImAuthor into a TIMCustomElem whose data is UTF-8 JSON shaped as {"srcUser":
 * {...}}. Received instances move between components as Parcels and sort newest first through
 * compareTo.
 */
package com.jalbetra.finechat.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.dorritra.framework.utils.JsonUtil;
import com.dorritra.framework.utils.LogUtils;
import com.jalbetra.finechat.find.model.Blog;
import com.jalbetra.finechat.mine.model.User;
import com.tencent.imsdk.TIMCustomElem;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/************************************************
 * 功能说明: 消息体中ext 自定义信息类型
 ************************************************/
@Keep
public class ImExtUserInfo implements Comparable<ImExtUserInfo>, Parcelable {

    public static final String TYPE_LIKE = "like";
    public static final String TYPE_ADD_FRIEND = "addFriend";
    @Expose
    public String type;
    @Expose
    public ExtraChannel extra;
    @Expose
    public ImAuthor srcUser;

    @Expose
    public ImBlog blog;

    @Expose
    public long sendTime;

    @Expose
    public String message;

    public ImExtUserInfo() {
    }

    /**
     * The read order must mirror writeToParcel, with extra placed between type and srcUser.
     */
    protected ImExtUserInfo(Parcel in) {
        type = in.readString();
        extra = in.readParcelable(ExtraChannel.class.getClassLoader());
        srcUser = in.readParcelable(ImAuthor.class.getClassLoader());
        blog = in.readParcelable(Blog.class.getClassLoader());
        sendTime = in.readLong();
        message = in.readString();
    }

    public static final Creator<ImExtUserInfo> CREATOR = new Creator<ImExtUserInfo>() {
        @Override
        public ImExtUserInfo createFromParcel(Parcel in) {
            return new ImExtUserInfo(in);
        }

        @Override
        public ImExtUserInfo[] newArray(int size) {
            return new ImExtUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeParcelable(extra, flags);
        dest.writeParcelable(srcUser, flags);
        dest.writeParcelable(blog, flags);
        dest.writeLong(sendTime);
        dest.writeString(message);
    }


    /***
     * 获取个人信息//设置一个TIMCustomElem
     */
    public static TIMCustomElem getCustomExtElem(User user){
        return getCustomExtElem(new ImAuthor(user));
    }

    /**
     * The element is always returned. If building or encoding the JSON throws, the error is logged
     * and the element goes out without its data being set.
     */
    public static TIMCustomElem getCustomExtElem(ImAuthor author){
        TIMCustomElem customElem = new TIMCustomElem();
        try {
            String json = getUserBasicData(author).toString();
            customElem.setData(json.getBytes(StandardCharsets.UTF_8));   // 设置自定义数据
        } catch (Exception e) {
            LogUtils.e(e);
            e.printStackTrace();
        }
        return customElem;
    }

    /**
     * 获取userJson
     */
    private static JsonObject getUserBasicData(ImAuthor user) {
        JsonObject data = new JsonObject();
        Map userBasicData = new HashMap<String, Object>();
        try {
            userBasicData.put("srcUser", user);
            data = JsonUtil.with().toJsonTree(userBasicData).getAsJsonObject();
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return data;
    }

    @Override
    public int compareTo(@NonNull ImExtUserInfo imExtUserInfo) {
        // Uses the same newest-first rule as ImExtNotify. An item with the larger sendTime returns
        // -1 against one with a smaller sendTime, and equal times return 0.
        long compareResult = imExtUserInfo.sendTime - this.sendTime;
        if (compareResult > 0)
            return 1;
        else if (compareResult < 0)
            return -1;
        return 0;
    }
}
