// Stand-in for AliRTC's AliRtcAuthInfo: the channel credentials (Gson-serialisable).
package com.alivc.rtc;

public class AliRtcAuthInfo {
    public String mConferenceId;
    private String appid, nonce, token, userId;
    private String[] gslb;
    private int timestamp;

    public String getAppid() { return appid; }
    public void setAppid(String appid) { this.appid = appid; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public int getTimestamp() { return timestamp; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public String getConferenceId() { return mConferenceId; }
    public void setConferenceId(String conferenceId) { mConferenceId = conferenceId; }
    public void setGslb(String[] gslb) { this.gslb = gslb; }
}
