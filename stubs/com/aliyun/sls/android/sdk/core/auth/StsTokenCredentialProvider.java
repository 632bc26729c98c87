// Stand-in for Aliyun SLS SDK's STS credential provider (the stand-in client signs nothing).
package com.aliyun.sls.android.sdk.core.auth;

public class StsTokenCredentialProvider {
    public StsTokenCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
    }
}
