// Stand-in for Alibaba HTTPDNS's DegradationFilter (true = resolve this host through the system resolver).
package com.alibaba.sdk.android.httpdns;

public interface DegradationFilter {
    boolean shouldDegradeHttpDNS(String hostName);
}
