/*
 * Callback for deleting or revoking a message, given its list position.
 */
package com.jalbetra.finechat.message.presenter;

public interface OnItemDeleteListener {
    void onDeleteMsg(int position);
    void onRevokeMsg(int position);
}
