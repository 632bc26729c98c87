// Stand-in for QQ Connect's error.
package com.tencent.tauth;

/**
 * Holds a QQ Connect error.
 */
public class UiError {
    public final int errorCode;
    public final String errorMessage, errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
