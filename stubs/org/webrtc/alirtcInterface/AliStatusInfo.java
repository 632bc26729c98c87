// Stand-in for AliRTC's AliStatusInfo (type only).
package org.webrtc.alirtcInterface;

public class AliStatusInfo {
}
