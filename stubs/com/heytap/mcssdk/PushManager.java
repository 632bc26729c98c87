// Stand-in for the OPPO/heytap push SDK's PushManager: push is supported and registration returns a token.
package com.heytap.mcssdk;

import android.content.Context;

import com.heytap.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private final String registerId = UUID.randomUUID().toString();

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        callback.onRegister(0, registerId);
    }

    public void requestNotificationPermission() { }
}
