// Stand-in for Aliyun SLS SDK's PostLogResult.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
    private final int statusCode;
    private final String responseHeader, requestId;

    public PostLogResult(int statusCode, String responseHeader, String requestId) {
        this.statusCode = statusCode;
        this.responseHeader = responseHeader;
        this.requestId = requestId;
    }

    public int getStatusCode() { return statusCode; }
    public String getResponseHeader() { return responseHeader; }
    public String getRequestId() { return requestId; }
}
