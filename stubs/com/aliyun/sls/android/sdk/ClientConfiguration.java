// Stand-in for Aliyun SLS SDK's ClientConfiguration: the stand-in client sends nothing, so the settings have no effect.
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {
    public enum NetworkPolicy { WWAN_OR_WIFI, WIFI_ONLY }

    public void setConnectionTimeout(int ms) { }
    public void setSocketTimeout(int ms) { }
    public void setMaxConcurrentRequest(int n) { }
    public void setMaxErrorRetry(int n) { }
    public void setCachable(boolean cachable) { }
    public void setConnectType(NetworkPolicy policy) { }
}
