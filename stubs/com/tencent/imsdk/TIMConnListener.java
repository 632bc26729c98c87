// Stand-in for Tencent IM SDK: connection callbacks (onConnected fires when a login connects).
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
