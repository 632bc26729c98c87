// Stand-in for Tencent Cloud (COS) core's credential provider base: subclasses fetch temporary credentials (no COS client uses them here).
package com.tencent.qcloud.core.auth;

public abstract class BasicLifecycleCredentialProvider {
    protected abstract QCloudLifecycleCredentials fetchNewCredentials();
}
