// Stand-in for Aliyun SLS SDK's Log: one row of key/value contents and a time in seconds.
package com.aliyun.sls.android.sdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    public final Map<String, String> mContent = new LinkedHashMap<>();
    public int mLogTime;

    public void PutContent(String key, String value) {
        mContent.put(key, value);
    }

    public void PutTime(int time) {
        mLogTime = time;
    }
}
