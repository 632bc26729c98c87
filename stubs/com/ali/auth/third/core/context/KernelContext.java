// Stand-in for Alibaba auth's KernelContext: the application context Baichuan was initialised with.
package com.ali.auth.third.core.context;

import android.content.Context;

public class KernelContext {
    public static volatile Context context;

    public static Context getApplicationContext() {
        return context;
    }
}
