// Stand-in for Tencent IM SDK: a vendor push token for offline pushes.
package com.tencent.imsdk;

public class TIMOfflinePushToken {
    public TIMOfflinePushToken(long businessId, String token) {
    }
}
