/*
 * Callback that receives a broadcast intent forwarded by FriendChangeReceiver.
 */
package com.jalbetra.finechat.message.receiver;

import android.content.Intent;

public interface ReceiverCallBack {
    void onReceiverCallBack(Intent intent);
}
