// Stand-in for AliRTC's AliSubscriberInfo (type only).
package org.webrtc.alirtcInterface;

public class AliSubscriberInfo {
}
