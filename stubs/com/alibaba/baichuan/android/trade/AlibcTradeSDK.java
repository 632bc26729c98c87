// Stand-in for Alibaba Baichuan's trade SDK: init succeeds; it opens no goods pages (TaoBaoHelper hands the url to the system).
package com.alibaba.baichuan.android.trade;

import android.app.Application;

import com.ali.auth.third.core.context.KernelContext;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;

public class AlibcTradeSDK {
    public static void asyncInit(Application application, AlibcTradeInitCallback callback) {
        KernelContext.context = application;
        callback.onSuccess();
    }

    public static void setSyncForTaoke(boolean sync) { }

    public static void destroy() {
        KernelContext.context = null;
    }
}
