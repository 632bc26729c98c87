// Stand-in for Aliyun SLS SDK's ClientConfiguration: holds the settings; the stand-in client sends nothing.
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {
    public enum NetworkPolicy { WWAN_OR_WIFI, WIFI_ONLY }

    private int connectionTimeout, socketTimeout, maxConcurrentRequest, maxErrorRetry;
    private boolean cachable;
    private NetworkPolicy connectType = NetworkPolicy.WWAN_OR_WIFI;

    public void setConnectionTimeout(int ms) { connectionTimeout = ms; }
    public void setSocketTimeout(int ms) { socketTimeout = ms; }
    public void setMaxConcurrentRequest(int n) { maxConcurrentRequest = n; }
    public void setMaxErrorRetry(int n) { maxErrorRetry = n; }
    public void setCachable(boolean cachable) { this.cachable = cachable; }
    public void setConnectType(NetworkPolicy policy) { connectType = policy; }
}
