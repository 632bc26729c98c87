// Stand-in for Tencent IM SDK: user status callbacks (no other device exists here, so they are never fired).
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
