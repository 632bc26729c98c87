/*
 * Receives call events; most handlers take a channel id, while onToken receives RTC auth info and
 * onExtra a friend topic.
 */
package com.jalbetra.finechat.rtc.mqtt

import com.alivc.rtc.AliRtcAuthInfo

interface CallEventCallBack {

    fun onHangup(channelId: String)
    fun onCancel(channelId: String)
    fun onReject(channelId: String)
    fun onBusy(channelId: String)
    fun onToken(aliRtcAuthInfo: AliRtcAuthInfo)
    fun onChangeAudio(channelId: String)
    fun onExtra(friendTopic: String)
}
