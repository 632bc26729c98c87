// Stand-in for Aliyun SLS SDK's LogException.
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {
    private final String errorCode, errorMessage, requestId;

    public LogException(String errorCode, String errorMessage, String requestId) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.requestId = requestId;
    }

    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public String getRequestId() { return requestId; }
}
