/*
 * Callback that receives the list position of a failed message so it can be resent.
 */
package com.jalbetra.finechat.message.presenter;

public interface OnFailMsgClickListener {
    void onSendFailMsg(int position);
}
