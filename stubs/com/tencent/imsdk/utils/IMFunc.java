// Stand-in for Tencent IM SDK's IMFunc: device brand checks from Build.MANUFACTURER.
package com.tencent.imsdk.utils;

import android.os.Build;

public class IMFunc {
    public static boolean isBrandXiaoMi() { return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER); }
    public static boolean isBrandHuawei() { return "huawei".equalsIgnoreCase(Build.MANUFACTURER); }
    public static boolean isBrandVivo() { return "vivo".equalsIgnoreCase(Build.MANUFACTURER); }
    public static boolean isBrandOppo() { return "oppo".equalsIgnoreCase(Build.MANUFACTURER); }
}
