// Stand-in for the vivo push SDK's PushClient: turning push on succeeds.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize() { }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }
}
