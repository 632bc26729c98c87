// Stand-in for Alibaba HTTPDNS's service: resolves nothing (null), so callers fall back to the system resolver.
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;

public class HttpDnsService {
    public void setExpiredIPEnabled(boolean enabled) { }
    public void setLogEnabled(boolean enabled) { }
    public void setPreResolveHosts(ArrayList<String> hosts) { }
    public void setDegradationFilter(DegradationFilter filter) { }

    public String getIpByHostAsync(String host) {
        return null;
    }
}
