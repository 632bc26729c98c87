/*
 * Holds a chat user's identity for IM messages and converts it to and from the app's User model.
 * The User constructor and toUser copy the same seven fields. isSelf, pinyin and firstLetter are
 * not carried over and stay at their defaults. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package com.jalbetra.finechat.message.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.jalbetra.finechat.mine.model.Tag;
import com.jalbetra.finechat.mine.model.User;

/************************************************
 * 功能说明: 作者信息
 ************************************************/
@Keep
public class ImAuthor implements Parcelable {
    @Expose
    public String uid;

    @Expose
    public int sex;

    @Expose
    public boolean isSelf;

    @Expose
    public boolean isContact;

    @Expose
    public String remark;

    @Expose
    public String name;

    @Expose
    public String img;

    public String pinyin;

    public String firstLetter;
    public Tag tag;

    public ImAuthor() {
    }

    public ImAuthor(User user) {
        this.uid = user.getUid();
        this.name = user.getName();
        this.img = user.getImg();
        this.isContact = user.isContact();
        this.sex = user.getSex();
        this.remark = user.getRemark();
        this.tag = user.getTag();
    }

    public User toUser() {
        User user = new User();
        user.setUid(uid);
        user.setName(name);
        user.setImg(img);
        user.setContact(isContact);
        user.setSex(sex);
        user.setRemark(remark);
        user.setTag(tag);
        return user;
    }

    /**
     * Each boolean travels as one byte, with nonzero meaning true. If this order drifts from
     * writeToParcel, every later field is misread.
     */
    protected ImAuthor(Parcel in) {
        uid = in.readString();
        sex = in.readInt();
        isSelf = in.readByte() != 0;
        isContact = in.readByte() != 0;
        remark = in.readString();
        name = in.readString();
        img = in.readString();
        pinyin = in.readString();
        firstLetter = in.readString();
        tag = in.readParcelable(Tag.class.getClassLoader());
    }

    public static final Creator<ImAuthor> CREATOR = new Creator<ImAuthor>() {
        @Override
        public ImAuthor createFromParcel(Parcel in) {
            return new ImAuthor(in);
        }

        @Override
        public ImAuthor[] newArray(int size) {
            return new ImAuthor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeInt(sex);
        dest.writeByte((byte) (isSelf ? 1 : 0));
        dest.writeByte((byte) (isContact ? 1 : 0));
        dest.writeString(remark);
        dest.writeString(name);
        dest.writeString(img);
        dest.writeString(pinyin);
        dest.writeString(firstLetter);
        dest.writeParcelable(tag, flags);
    }

    /**
     * 获取对应的备注或名称，若有备注，返回备注；否则，返回名称
     */
    public String getRemarkOrName() {
        // An empty remark counts as none. For example, remark "" with name "Li" returns "Li". If
        // both are empty, name is returned as is, which may be null.
        return !TextUtils.isEmpty(remark) ? remark : name;
    }
}
