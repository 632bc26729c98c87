// Stand-in for the vivo push SDK's VUpsManager: turning push on succeeds and registration returns a token.
package com.vivo.push.ups;

import android.content.Context;

import java.util.UUID;

public class VUpsManager {
    private static final VUpsManager INSTANCE = new VUpsManager();
    private final String token = UUID.randomUUID().toString();

    public static VUpsManager getInstance() {
        return INSTANCE;
    }

    public void turnOnPush(Context context, UPSTurnCallback callback) {
        callback.onResult(new CodeResult(0));
    }

    public void registerToken(Context context, String appId, String appKey, String appSecret, UPSRegisterCallback callback) {
        callback.onResult(new TokenResult(0, token));
    }
}
