// Stand-in for AliRTC's engine event listener.
package com.alivc.rtc;

import org.webrtc.alirtcInterface.ALI_RTC_INTERFACE;

public abstract class AliRtcEngineEventListener {
    public void onConnectionRecovery() { }
    public void onOccurWarning(int warn) { }
    public void onPerformanceLow() { }
    public void onPermormanceRecovery() { }
    public void onConnectionLost() { }
    public void onTryToReconnect() { }
    public void onUpdateRoleNotify(ALI_RTC_INTERFACE.AliRTCSDK_Client_Role oldRole, ALI_RTC_INTERFACE.AliRTCSDK_Client_Role newRole) { }
    public void onOccurError(int error) { }
    public void onSubscribeResult(String uid, int result, AliRtcEngine.AliRtcVideoTrack vt, AliRtcEngine.AliRtcAudioTrack at) { }
    public void onPublishResult(int result, String publishId) { }
    public void onUnpublishResult(int result) { }
    public void onUnsubscribeResult(int result, String uid) { }
    public void onJoinChannelResult(int result) { }
    public void onLeaveChannelResult(int result) { }
    public void onNetworkQualityChanged(String uid, AliRtcEngine.AliRtcNetworkQuality down, AliRtcEngine.AliRtcNetworkQuality up) { }
}
