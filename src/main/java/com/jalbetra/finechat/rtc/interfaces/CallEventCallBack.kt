/*
 * Callbacks for call events; hangup, busy, cancel, audio change and reject all identify the call
 * only by its channel id.
 */
package com.jalbetra.finechat.rtc.interfaces

import com.alivc.rtc.AliRtcAuthInfo

interface CallEventCallBack {

    /**
     * hangup
     */
    fun onHangup(channelId: String)

    fun onExtra(friendTopic: String)

    /**
     * Delivers RTC auth info instead of a channel id.
     */
    fun onToken(aliRtcAuthInfo: AliRtcAuthInfo)

    /**
     * Keyed by the friend's uid rather than a channel id.
     */
    fun onHeartBeat(friendUid: String)

    /**
     * busy
     */
    fun onBusy(channelId: String)

    /**
     * cancel
     */
    fun onCancel(channelId: String)

    fun onChangeAudio(channelId: String)

    /**
     * reject
     */
    fun onReject(channelId: String)
}
