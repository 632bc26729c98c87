// Stand-in for the vivo push SDK's CodeResult.
package com.vivo.push.ups;

public class CodeResult {
    private final int returnCode;

    public CodeResult(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() { return returnCode; }
}
