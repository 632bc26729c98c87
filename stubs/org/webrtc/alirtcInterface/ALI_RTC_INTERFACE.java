// Stand-in for AliRTC's ALI_RTC_INTERFACE types (client role, stats).
package org.webrtc.alirtcInterface;

public class ALI_RTC_INTERFACE {
    public enum AliRTCSDK_Client_Role { AliRTCSDK_Interactive, AliRTCSDK_live }

    public static class AliRtcStats {
    }
}
