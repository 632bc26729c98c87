/*
 * Handles vivo push callbacks. A notification tap is only logged. A new registration id is wrapped
 * in an offline push token and uploaded to the Tencent IM manager, and the result of that
 * asynchronous upload is only logged.
 */
package com.jalbetra.finechat.push

import android.content.Context
import com.dorritra.framework.utils.LogUtils
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushToken
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * vivo 离线推送
 *
 */
class PushMessageReceiverImpl :OpenClientPushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        LogUtils.i("VIVO-点击了通知触发回调")
    }

    /**
     * Every registration id that vivo delivers starts a new upload, so repeated callbacks send the
     * token again.
     */
    override fun onReceiveRegId(context: Context?, regId: String?) {
        // The fixed numeric first argument is paired with whatever regId vivo supplied.
        val token = TIMOfflinePushToken(8928L, regId)
        TIMManager.getInstance().setOfflinePushToken(token, object : TIMCallBack {
            override fun onError(code: Int, desc: String) {
                LogUtils.i("VIVO-离线推送上传Token失败: ${code}%,$desc%")
            }

            override fun onSuccess() {
                LogUtils.i("VIVO-离线推送上传 Token 成功")
            }

        })
    }
}
