// Stand-in for Tencent IM SDK: a message; the receiver gets a copy with the same id, elements, customStr and push settings.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a message's elements and send state. The sender is read from TIMManager's storageUser when
 * the message is constructed. copyFor gives the receiver a copy that shares the same element
 * objects instead of duplicating them.
 */
public class TIMMessage {
    private final List<TIMElem> elems = new ArrayList<>();
    String sender = TIMManager.getInstance().storageUser, msgId;
    long timestamp;
    boolean self = true;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    TIMConversation conversation;
    private String customStr;
    private TIMMessageOfflinePushSettings offlinePushSettings;

    public int addElement(TIMElem elem) {
        elems.add(elem);
        return 0;
    }

    public int getElementCount() { return elems.size(); }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public String getSender() { return sender; }
    public boolean isSelf() { return self; }
    public TIMConversation getConversation() { return conversation; }
    public String getMsgId() { return msgId; }
    public TIMMessageStatus status() { return status; }
    /** Seconds once sent. */
    public long timestamp() { return timestamp; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getCustomStr() { return customStr; }
    public void setCustomStr(String customStr) { this.customStr = customStr; }
    public TIMMessageOfflinePushSettings getOfflinePushSettings() { return offlinePushSettings; }
    public void setOfflinePushSettings(TIMMessageOfflinePushSettings s) { offlinePushSettings = s; }

    public boolean remove() {
        return conversation != null && conversation.remove(this);
    }

    public boolean checkEquals(TIMMessageLocator locator) {
        return msgId != null && msgId.equals(locator.msgId);
    }

    TIMMessage copyFor(TIMConversation receiverConversation) {
        TIMMessage copy = new TIMMessage();
        copy.elems.addAll(elems);
        copy.sender = sender;
        copy.msgId = msgId;
        copy.timestamp = timestamp;
        copy.self = false;
        copy.status = TIMMessageStatus.SendSucc;
        copy.conversation = receiverConversation;
        copy.customStr = customStr;
        copy.offlinePushSettings = offlinePushSettings;
        return copy;
    }
}
