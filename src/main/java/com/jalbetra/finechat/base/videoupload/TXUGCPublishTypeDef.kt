package com.jalbetra.finechat.base.videoupload

/**
 * Listener, parameters and result of a video publish (TXUGCPublish).
 */
class TXUGCPublishTypeDef {

    interface ITXVideoPublishListener {
        fun onPublishProgress(uploadBytes: Long, totalBytes: Long)
        fun onPublishComplete(result: TXPublishResult?)
    }

    class TXPublishParam {
        var signature: String? = null
        var videoPath: String? = null
        var coverPath: String? = null
    }

    /** retCode 0 = published (videoId set), 1001 = the upload request could not be sent, 1002 = the backend answered an error. */
    class TXPublishResult(val retCode: Int, val descMsg: String?, val videoId: String? = null)
}
