// Stand-in for the app's SLS TrackEntity (a locally added record type of the SLS SDK): one queued tracking event.
package com.aliyun.sls.android.sdk;

public class TrackEntity {
    private String busil, busilId, page, error, uid, sex, appVersion;
    private int code;
    private long timestamp;
    private Float duration;

    public String getBusil() { return busil; }
    public void setBusil(String busil) { this.busil = busil; }
    public String getBusilId() { return busilId; }
    public void setBusilId(String busilId) { this.busilId = busilId; }
    public String getPage() { return page; }
    public void setPage(String page) { this.page = page; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public Float getDuration() { return duration; }
    public void setDuration(Float duration) { this.duration = duration; }
}
