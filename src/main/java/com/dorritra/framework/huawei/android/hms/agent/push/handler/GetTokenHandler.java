package com.dorritra.framework.huawei.android.hms.agent.push.handler;

/**
 * Told the result code of asking for the push token.
 */
public interface GetTokenHandler {
    void onResult(int rst);
}
