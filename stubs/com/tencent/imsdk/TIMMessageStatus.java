// Stand-in for Tencent IM SDK: message states.
package com.tencent.imsdk;

public enum TIMMessageStatus { Sending, SendSucc, SendFail, HasRevoked, Invalid }
