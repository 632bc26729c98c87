/*
 * Maps the app's conversation kinds one to one onto the Tencent IM SDK's TIMConversationType
 * values, with Unknow standing for the SDK's Invalid type.
 */
package com.jalbetra.finechat.message

import com.tencent.imsdk.TIMConversationType

enum class IMConversationType(val type: TIMConversationType) {
    /**
     * 未知的会话类型
     */
    IMConversationTypeUnknow(TIMConversationType.Invalid),

    /**
     * C2C 聊天
     */
    IMConversationType_C2C(TIMConversationType.C2C),

    /**
     * 群聊
     */
    IMConversationType_Group(TIMConversationType.Group),


    /**
     * 系统会话
     */
    IMConversationType_System(TIMConversationType.System);

}
