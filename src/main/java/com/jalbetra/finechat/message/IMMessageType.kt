package com.jalbetra.finechat.message

/**
 * 消息类型
 */
enum class IMMessageType(val type:Int) {

    /**
     * 默认消息
     */
    IMMessageTypeDefault(0),

    /**
     * 文字消息
     */
    IMMessageTypeText(1),

    /**
     * 图片消息
     */
    IMMessageTypeImg(2),

    /**
     * 语音消息
     */
    IMMessageTypeSound(3),

    /**
     * 视频消息
     */
    IMMessageTypeVideo(4),

    /**
     * 草稿消息
     */
    IMMessageTypeDraft(6),

    /**
     * 呼叫消息
     */
    IMMessageTypeCall(7),

    /**
     * 频道消息
     */
    IMMessageTypeChannel(8),

    /**
     * 评论消息
     */
    IMMessageTypeComment(9),

    /**
     * 输入消息
     */
    IMMessageTypeInput(10),

    /**
     * 点赞消息
     */
    IMMessageTypeLike(11);

}
