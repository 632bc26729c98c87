// Stand-in for Tencent IM SDK: points at a message (conversation peer and message id).
package com.tencent.imsdk.ext.message;

public class TIMMessageLocator {
    private final String conversationId;
    public final String msgId;

    public TIMMessageLocator(String conversationId, String msgId) {
        this.conversationId = conversationId;
        this.msgId = msgId;
    }

    public String getConversationId() { return conversationId; }
}
