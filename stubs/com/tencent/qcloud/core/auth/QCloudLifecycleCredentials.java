// Stand-in for Tencent Cloud (COS) core's credentials with a lifetime.
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials {
}
