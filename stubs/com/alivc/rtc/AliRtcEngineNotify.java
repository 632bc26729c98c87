// Stand-in for AliRTC's engine notifications.
package com.alivc.rtc;

import org.webrtc.alirtcInterface.ALI_RTC_INTERFACE;
import org.webrtc.alirtcInterface.AliParticipantInfo;
import org.webrtc.alirtcInterface.AliStatusInfo;
import org.webrtc.alirtcInterface.AliSubscriberInfo;

public interface AliRtcEngineNotify {
    void onBye(int code);
    void onRemoteUserUnPublish(AliRtcEngine engine, String uid);
    void onFirstFramereceived(String callId, String streamLabel, String trackLabel, int time);
    void onFirstPacketReceived(String callId, String streamLabel, String trackLabel, int time);
    void onFirstPacketSent(String callId, String streamLabel, String trackLabel, int time);
    void onParticipantSubscribeNotify(AliSubscriberInfo[] infos, int count);
    void onSubscribeChangedNotify(String uid, AliRtcEngine.AliRtcAudioTrack at, AliRtcEngine.AliRtcVideoTrack vt);
    void onParticipantStatusNotify(AliStatusInfo[] infos, int count);
    void onAliRtcStats(ALI_RTC_INTERFACE.AliRtcStats stats);
    void onParticipantUnsubscribeNotify(AliParticipantInfo[] infos, int count);
    void onRemoteUserOnLineNotify(String uid);
    void onRemoteUserOffLineNotify(String uid);
    void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack at, AliRtcEngine.AliRtcVideoTrack vt);
}
