// Stand-in for Tencent IM SDK: the listeners of the logged-in user.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageReceiptListener;
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener;

/**
 * Holds the user's listeners; both read-receipt switches have empty bodies, so receipts are never
 * produced.
 */
public class TIMUserConfig {
    private TIMMessageReceiptListener messageReceiptListener;
    private TIMUserStatusListener userStatusListener;
    TIMConnListener connListener;
    TIMRefreshListener refreshListener;
    TIMMessageRevokedListener revokedListener;

    public void setReadReceiptEnabled(boolean enabled) { }
    public void enableReadReceipt(boolean enabled) { }

    public TIMMessageReceiptListener getMessageReceiptListener() { return messageReceiptListener; }
    public void setMessageReceiptListener(TIMMessageReceiptListener l) { messageReceiptListener = l; }
    public TIMUserStatusListener getUserStatusListener() { return userStatusListener; }
    public void setUserStatusListener(TIMUserStatusListener l) { userStatusListener = l; }
    public void setConnectionListener(TIMConnListener l) { connListener = l; }
    public void setRefreshListener(TIMRefreshListener l) { refreshListener = l; }
    public void setMessageRevokedListener(TIMMessageRevokedListener l) { revokedListener = l; }
}
