// Stand-in for Tencent IM SDK (IMSDK 4.x API): result callback.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
