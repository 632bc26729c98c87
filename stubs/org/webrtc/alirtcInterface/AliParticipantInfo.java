// Stand-in for AliRTC's AliParticipantInfo (type only).
package org.webrtc.alirtcInterface;

public class AliParticipantInfo {
}
