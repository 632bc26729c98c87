// Stand-in for Tencent IM SDK: SDK settings (logging has no effect here).
package com.tencent.imsdk;

public class TIMSdkConfig {
    public TIMSdkConfig(int sdkAppId) {
    }

    public void setLogLevel(int level) { }
    public void enableLogPrint(boolean enable) { }
}
