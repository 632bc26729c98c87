package com.dorritra.framework.huawei.android.hms.agent.common.handler;

/**
 * Told the result code of connecting to HMS.
 */
public interface ConnectHandler {
    void onConnect(int rst);
}
