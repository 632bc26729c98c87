// Stand-in for Tencent IM SDK: told when a peer revokes a message sent to the logged-in user.
package com.tencent.imsdk.ext.message;

public interface TIMMessageRevokedListener {
    void onMessageRevoked(TIMMessageLocator locator);
}
