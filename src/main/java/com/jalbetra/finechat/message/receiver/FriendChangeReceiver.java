/*
 * Passes friend-cancel and friend-apply broadcasts to a callback supplied at construction. Null
 * intents, other actions and a null callback are all ignored.
 */
package com.jalbetra.finechat.message.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 好友关系变化广播接收
 */
public class FriendChangeReceiver extends BroadcastReceiver {

    private ReceiverCallBack mReceiverCallBack;

    public FriendChangeReceiver(ReceiverCallBack mReceiverCallBack) {
        this.mReceiverCallBack = mReceiverCallBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // equals is called on the literals, so a null action fails both checks instead of
        // throwing.
        if ("action_cancel_friend".equals(intent.getAction()) || "action_apply_friend".equals(intent.getAction())) {
            // With no callback the matching intent is simply dropped.
            if (mReceiverCallBack != null) {
                mReceiverCallBack.onReceiverCallBack(intent);
            }
        }
    }
}
