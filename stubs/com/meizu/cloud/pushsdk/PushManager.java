// Stand-in for the Meizu push SDK's PushManager (its token would come by a receiver the app does not have).
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {
    public static void register(Context context, String appId, String appKey) { }
}
