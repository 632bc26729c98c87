package com.dorritra.framework.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.dorritra.framework.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.dorritra.framework.huawei.android.hms.agent.push.handler.GetTokenHandler;

/**
 * Stand-in for Huawei's HMS Agent kit (HMS connection and push token): this device has no HMS, so
 * connecting and asking for a token answer with the result code {@link #SERVICE_MISSING}.
 */
public final class HMSAgent {
    /** Result code: the HMS service is not installed. */
    public static final int SERVICE_MISSING = 1;

    public static boolean init(Application application) {
        return true;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(SERVICE_MISSING);
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            handler.onResult(SERVICE_MISSING);
        }
    }
}
