package com.jalbetra.finechat.message.model

/**
 * Codes run 1001–1005 but are declared out of order; ImCall.getText matches type against them.
 */
object ImCallMsgType {
    const val CANCEL = 1002  //取消，被取消
    const val OUTTIME = 1004 //超时
    const val REFUSE = 1003  //拒绝
    const val BUSYLINE = 1005  //对方忙线，遇忙
    const val SUCCESS = 1001  //拨打成功
}
