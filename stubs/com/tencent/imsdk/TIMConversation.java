// Stand-in for Tencent IM SDK: a stored C2C conversation of one user (messages oldest first, unread count, draft).
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageDraft;
import com.tencent.imsdk.ext.message.TIMMessageLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Messages live only in this in-memory list and reach the peer through TIMManager, unlike the IM
 * SDK, which sends through Tencent's servers and keeps history there.
 */
public class TIMConversation {
    private static final int NOT_LOGGED_IN = 6014, REVOKE_TIME_LIMIT = 20016;
    final String owner;
    private final TIMConversationType type;
    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();
    private long unread;
    private TIMMessageDraft draft;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() { return type; }
    public String getPeer() { return peer; }
    public synchronized long getUnreadMessageNum() { return unread; }
    public TIMMessageDraft getDraft() { return draft; }
    public void setDraft(TIMMessageDraft draft) { this.draft = draft; }

    public synchronized TIMMessage getLastMsg() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    synchronized boolean hasMessages() {
        return !messages.isEmpty();
    }

    public void setReadMessage() {
        setReadMessage(null, null);
    }

    /**
     * upTo is ignored and the count always drops to zero, while the SDK marks read only up to a
     * given message.
     */
    public void setReadMessage(TIMMessage upTo, TIMCallBack cb) {
        synchronized (this) {
            unread = 0;
        }
        if (cb != null) TIMManager.post(cb::onSuccess);
    }

    /** Newest first, at most count, strictly older than anchor when one is given. */
    public void getLocalMessage(int count, TIMMessage anchor, TIMValueCallBack<List<TIMMessage>> cb) {
        List<TIMMessage> page = new ArrayList<>();
        synchronized (this) {
            boolean older = anchor == null;
            for (int i = messages.size() - 1; i >= 0 && page.size() < count; i--) {
                TIMMessage m = messages.get(i);
                if (older) page.add(m);
                else older = m == anchor || (m.msgId != null && m.msgId.equals(anchor.msgId));
            }
        }
        TIMManager.post(() -> cb.onSuccess(page));
    }

    /** There is no server history beyond this store, so it reads the same pages. */
    public void getMessage(int count, TIMMessage anchor, TIMValueCallBack<List<TIMMessage>> cb) {
        getLocalMessage(count, anchor, cb);
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        keepSent(msg);
        send(msg, true, cb);
    }

    /** Delivered to the peer when it is online; kept by neither side. */
    public void sendOnlineMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        stamp(msg);
        send(msg, false, cb);
    }

    public void revokeMessage(TIMMessage msg, TIMCallBack cb) {
        TIMManager manager = TIMManager.getInstance();
        if (manager.loginUser() == null) {
            TIMManager.post(() -> cb.onError(NOT_LOGGED_IN, "not logged in"));
        } else if (System.currentTimeMillis() / 1000 - msg.timestamp >= 120) {
            TIMManager.post(() -> cb.onError(REVOKE_TIME_LIMIT, "revoke time limit exceeded"));
        } else {
            msg.status = TIMMessageStatus.HasRevoked;
            TIMConversation other = manager.conversation(peer, type, owner);
            synchronized (other) {
                for (TIMMessage m : other.messages) {
                    if (m.msgId.equals(msg.msgId)) m.status = TIMMessageStatus.HasRevoked;
                }
            }
            manager.revoked(peer, new TIMMessageLocator(owner, msg.msgId));
            TIMManager.post(cb::onSuccess);
        }
    }

    synchronized boolean remove(TIMMessage msg) {
        return messages.remove(msg);
    }

    synchronized void receive(TIMMessage copy, boolean keep) {
        if (keep) {
            messages.add(copy);
            unread++;
        }
    }

    /** Stores a message as sent by the owner; a resent message moves to the end. */
    synchronized void keepSent(TIMMessage msg) {
        stamp(msg);
        messages.remove(msg);
        messages.add(msg);
    }

    private void stamp(TIMMessage msg) {
        if (msg.msgId == null) msg.msgId = UUID.randomUUID().toString();
        msg.sender = owner;
        msg.self = true;
        msg.conversation = this;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.status = TIMMessageStatus.Sending;
    }

    private void send(TIMMessage msg, boolean keep, TIMValueCallBack<TIMMessage> cb) {
        TIMManager manager = TIMManager.getInstance();
        boolean online = owner.equals(manager.loginUser());
        TIMManager.post(() -> {
            if (!online) {
                msg.status = TIMMessageStatus.SendFail;
                cb.onError(NOT_LOGGED_IN, "not logged in");
                return;
            }
            msg.status = TIMMessageStatus.SendSucc;
            manager.deliver(msg, peer, keep);
            cb.onSuccess(msg);
        });
    }
}
