// Stand-in for Tencent IM SDK's TIMManager and its server: every user's conversations are kept in process, and a message sent to a user is stored in that user's conversation and handed to the message listeners when that user is logged in. Callbacks run on the main thread.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.ext.message.TIMMessageLocator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every user's conversations in one in-process map, keyed first by owner and then by
 * "type:peer". A send keeps the message in the sender's conversation and puts a copy into the
 * receiver's conversation. The result, connection and new-message callbacks are posted to the main
 * looper's Handler rather than coming from a network.
 */
public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Map<String, Map<String, TIMConversation>> stores = new HashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private TIMUserConfig userConfig = new TIMUserConfig();
    volatile String storageUser = "", loginUser;

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing in this stub: no SDK setup takes place and the app id in the config is never
     * checked.
     */
    public void init(Context context, TIMSdkConfig config) {
    }

    public TIMUserConfig getUserConfig() { return userConfig; }
    public void setUserConfig(TIMUserConfig userConfig) { this.userConfig = userConfig; }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void initStorage(String identifier, TIMCallBack cb) {
        storageUser = identifier;
        post(cb::onSuccess);
    }

    /** Any signature is accepted: no Tencent server checks it here. */
    public void login(String identifier, String userSig, TIMCallBack cb) {
        post(() -> {
            storageUser = identifier;
            loginUser = identifier;
            TIMUserConfig config = userConfig;
            if (config.connListener != null) config.connListener.onConnected();
            cb.onSuccess();
            if (config.refreshListener != null) {
                config.refreshListener.onRefresh();
                config.refreshListener.onRefreshConversation(getConversationList());
            }
        });
    }

    public void logout(TIMCallBack cb) {
        loginUser = null;
        post(cb::onSuccess);
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack cb) {
        boolean online = loginUser != null;
        post(() -> {
            if (online) cb.onSuccess();
            else cb.onError(6014, "not logged in");
        });
    }

    /** The conversations of the current user that hold messages. */
    public synchronized List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (TIMConversation c : store(storageUser).values()) if (c.hasMessages()) list.add(c);
        return list;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return conversation(storageUser, type, peer);
    }

    public synchronized boolean deleteConversation(TIMConversationType type, String peer) {
        return store(storageUser).remove(type + ":" + peer) != null;
    }

    /** Server-side send (as the IM server's REST API does): a message from any user, e.g. the backend's "notify" and "push" senders or another member, to a user. */
    public void sendMessageFrom(String from, String to, TIMMessage msg) {
        conversation(from, TIMConversationType.C2C, to).keepSent(msg);
        msg.status = TIMMessageStatus.SendSucc;
        deliver(msg, to, true);
    }

    String loginUser() {
        return loginUser;
    }

    synchronized TIMConversation conversation(String owner, TIMConversationType type, String peer) {
        Map<String, TIMConversation> store = store(owner);
        String key = type + ":" + peer;
        TIMConversation c = store.get(key);
        if (c == null) store.put(key, c = new TIMConversation(owner, type, peer));
        return c;
    }

    private Map<String, TIMConversation> store(String owner) {
        Map<String, TIMConversation> store = stores.get(owner);
        if (store == null) stores.put(owner, store = new HashMap<>());
        return store;
    }

    void deliver(TIMMessage sent, String to, boolean keep) {
        if (sent.sender.equals(to)) return;
        TIMConversation conv = conversation(to, sent.getConversation().getType(), sent.sender);
        TIMMessage copy = sent.copyFor(conv);
        conv.receive(copy, keep);
        if (to.equals(loginUser)) {
            post(() -> {
                for (TIMMessageListener l : messageListeners) l.onNewMessages(new ArrayList<>(Collections.singletonList(copy)));
            });
        }
    }

    void revoked(String to, TIMMessageLocator locator) {
        TIMUserConfig config = userConfig;
        if (to.equals(loginUser) && config.revokedListener != null) post(() -> config.revokedListener.onMessageRevoked(locator));
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }

    static void url(String path, TIMValueCallBack<String> cb) {
        post(() -> {
            if (path != null) cb.onSuccess(path);
            else cb.onError(-1, "no file");
        });
    }

    /**
     * Unlike the SDK's network download, this copies the local file at once on the calling thread,
     * and only the callback is posted.
     */
    static void copy(String from, String to, TIMCallBack cb) {
        try {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            post(cb::onSuccess);
        } catch (Exception e) {
            post(() -> cb.onError(-1, String.valueOf(e)));
        }
    }
}
