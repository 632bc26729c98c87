/*
 * Huawei push receiver whose main job is handling token delivery. The push service passes a device
 * token, and the receiver registers it with the Tencent IM SDK as the offline push token under a
 * fixed business ID. The upload runs asynchronously and its result is only logged. Incoming push
 * payloads are decoded and logged but not acted on. Other push events go straight to the base
 * class.
 */
package com.jalbetra.finechat.message.receiver;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.dorritra.framework.utils.LogUtils;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;

public class HwPushMessageReceiver extends PushReceiver {

    // 离线推送证书ID
    private static final long HW_PUSH_BUSINESS_ID = 0L;

    private final String TAG = "HwPushMessageReceiver";

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is only logged; it plays no part in the token upload.
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，belongId = " + belongId;
        LogUtils.i(content);

        // The token is paired with HW_PUSH_BUSINESS_ID, so the IM SDK files it under that business
        // ID.
        TIMOfflinePushToken param = new TIMOfflinePushToken(HW_PUSH_BUSINESS_ID, token);
        // The callback only logs success or the error code and description; nothing retries a
        // failed upload.
        TIMManager.getInstance().setOfflinePushToken(param, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                LogUtils.e(String.format("上传Token失败:%d,%s", code, desc));
            }

            @Override
            public void onSuccess() {
                LogUtils.i("上传Token成功");
            }
        });
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // Decoding with the named charset can throw UnsupportedEncodingException, which the
            // catch below logs.
            String content = "收到一条Push消息： " + new String(msg, "UTF-8");
            Log.e(TAG, content);
            // Both the success path and the exception path return false.
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
    }
}
