/*
 * Wraps one TIMMessage for display in the chat list and adds view state: the element shown, author
 * and extra user info, a commented blog taken from a custom element, and voice playback flags.
 * Conversation type, sender, time, self flag and status are read live from the wrapped message, so
 * setMessage must come first. equals and hashCode are based on the message id, so two wrappers of
 * the same message match in sets and maps.
 */
package com.jalbetra.finechat.message.model;

import androidx.annotation.Keep;
import android.text.TextUtils;

import com.dorritra.framework.utils.JsonUtil;
import com.google.gson.JsonObject;
import com.jalbetra.finechat.find.model.Blog;
import com.jalbetra.finechat.message.ImUserInfoManager;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import java.io.UnsupportedEncodingException;

/**
 * 聊天消息类
 */
@Keep
public class ChatMsgInfo {
    /**
     * Dereferenced without a null check by getType, getSenderId, getTime, getIsSelf, getStatus and
     * hashCode.
     */
    private TIMMessage message;
    private ImAuthor imAuthor;
    private ImExtUserInfo mExtUserInfo;
    private ImBlog commentBlog;
    private Blog commentBlogDetail;
    private boolean commentBlogDelete;
    private TIMElem elem;
    private boolean mHasPlayVoice;
    private boolean isVoicePlaying;
    private boolean mHasPlayFinish;

    public void setImAuthor(ImAuthor imAuthor) {
        this.imAuthor = imAuthor;
    }


    public ImAuthor getImAuthor() {
        return this.imAuthor;
    }

    public void setElem(TIMElem elem) {
        this.elem = elem;
    }

    public TIMElem getElem() {
        return this.elem;
    }

    public void setMessage(TIMMessage message) {
        this.message = message;
    }

    public TIMMessage getMessage() {
        return message;
    }

    public TIMConversationType getType() {
        // The type comes from the message's conversation, not from this object.
        return message.getConversation().getType();
    }

    public String getSenderId() {
        return message.getSender();
    }

    public long getTime() {
        return message.timestamp();
    }


    public boolean getIsSelf() {
        return message.isSelf();
    }

    public TIMMessageStatus getStatus() {
        return message.status();
    }

    public ImBlog getCommentBlog() {
        return commentBlog;
    }

    public void setCommentBlogDetail(Blog commentBlogDetail) {
        this.commentBlogDetail = commentBlogDetail;
    }

    public Blog getCommentBlogDetail() {
        return commentBlogDetail;
    }

    public void setCommentBlogDelete(boolean commentBlogDelete) {
        this.commentBlogDelete = commentBlogDelete;
    }

    public boolean isCommentBlogDelete() {
        return commentBlogDelete;
    }

    /**
     * Expects a TIMCustomElem whose data is UTF-8 JSON. An "id" key makes the whole string parse
     * as an ImBlog. Otherwise a "srcUser" key fills the extra user info through ImUserInfoManager.
     * "id" wins when both keys exist, and a null parse leaves both fields unchanged.
     */
    public void setExtElem(TIMElem extElem) {
        try {
            String jsonStr = new String(((TIMCustomElem) extElem).getData(), "utf-8");
            JsonObject jsonObj = JsonUtil.fromJson(jsonStr);
            if (jsonObj != null) {
                if (jsonObj.has("id")) {
                    commentBlog = JsonUtil.fromJson(jsonStr, ImBlog.class);
                } else if (jsonObj.has("srcUser")) {
                    // Overwrites any value given earlier through setExtUserInfo.
                    mExtUserInfo = ImUserInfoManager.Companion.getINSTANCE().getImExtUserInfo(extElem);
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setExtUserInfo(ImExtUserInfo extUserInfo) {
        mExtUserInfo = extUserInfo;
    }

    public ImExtUserInfo getIMUserInfo() {
        return mExtUserInfo;
    }

    public boolean hasPlayVoice() {
        return mHasPlayVoice;
    }

    public void setHasPlayVoice(boolean hasPlayVoice) {
        mHasPlayVoice = hasPlayVoice;
    }

    public boolean isVoicePlaying() {
        return isVoicePlaying;
    }

    public void setVoicePlaying(boolean voicePlaying) {
        isVoicePlaying = voicePlaying;
    }

    public boolean hasPlayFinish() {
        return mHasPlayFinish;
    }

    public void setHasPlayFinish(boolean hasPlayFinish) {
        mHasPlayFinish = hasPlayFinish;
    }

    @Override
    public int hashCode() {
        // An empty or null id hashes as 0, giving 17 * 31 = 527. Otherwise the result is 527 plus
        // the id's hash, which matches equals comparing ids.
        int hashcode = TextUtils.isEmpty(message.getMsgId()) ? 0 : message.getMsgId().hashCode();
        return 17 * 31 + hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMsgInfo)) {
            return false;
        }

        // Two distinct wrappers are unequal when either one has no message.
        if (message != null && ((ChatMsgInfo) obj).message != null) {
            String id = message.getMsgId();
            String _id = ((ChatMsgInfo) obj).message.getMsgId();
            return id.equals(_id);
        } else {
            return false;
        }
    }

}
