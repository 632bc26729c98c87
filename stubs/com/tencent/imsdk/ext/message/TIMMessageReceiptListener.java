// Stand-in for Tencent IM SDK: read-receipt listener (no receipts are produced here).
package com.tencent.imsdk.ext.message;

import java.util.List;

public interface TIMMessageReceiptListener {
    void onRecvReceipt(List<TIMMessageReceipt> receipts);
}
