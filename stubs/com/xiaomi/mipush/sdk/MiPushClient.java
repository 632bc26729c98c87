// Stand-in for the Xiaomi push SDK's MiPushClient (its token would come by a receiver the app does not have).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) { }
}
