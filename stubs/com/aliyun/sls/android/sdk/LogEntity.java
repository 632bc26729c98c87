// Stand-in for Aliyun SLS SDK's LogEntity: one queued log line.
package com.aliyun.sls.android.sdk;

public class LogEntity {
    private String endPoint, log, tag, store, project, uid, appVersion;
    private long timestamp;

    public String getEndPoint() { return endPoint; }
    public void setEndPoint(String endPoint) { this.endPoint = endPoint; }
    public String getLog() { return log; }
    public void setLog(String log) { this.log = log; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getStore() { return store; }
    public void setStore(String store) { this.store = store; }
    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
