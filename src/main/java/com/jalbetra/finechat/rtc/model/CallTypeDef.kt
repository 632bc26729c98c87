package com.jalbetra.finechat.rtc.model

/**
 * 通话类型
 */
@Retention(AnnotationRetention.SOURCE)
annotation class CallTypeDef()
