// Stand-in for the Pangle (CSJ) ad SDK entry: init succeeds; every ad request answers "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig config) { }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
