// Stand-in for Aliyun SLS SDK's LOGClient: keeps the log groups it is given in process and answers success on another thread.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LOGClient {
    private static final List<PostLogRequest> posted = new ArrayList<>();
    private final String endpoint;

    public LOGClient(Context context, String endpoint, StsTokenCredentialProvider credentialProvider, ClientConfiguration conf) {
        this.endpoint = endpoint;
    }

    public void asyncPostLog(PostLogRequest request, CompletedCallback<PostLogRequest, PostLogResult> callback) {
        synchronized (posted) {
            posted.add(request);
        }
        // The caller waits on its own lock right after this call, so the answer comes from another thread.
        new Thread(() -> callback.onSuccess(request, new PostLogResult(200, "Host: " + endpoint, UUID.randomUUID().toString()))).start();
    }
}
