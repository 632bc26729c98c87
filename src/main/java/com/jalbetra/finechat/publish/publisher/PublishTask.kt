/*
 * Bundles one post's inputs (cover, text, media paths, location, topic, goods) with upload state
 * that the caller fills in as uploading runs. getProgress reads uploadVideoProgress, uploadRequest
 * and imgsCommper to report one fraction. The other getters turn that state into strings and
 * return null when the matching input is absent.
 */
package com.jalbetra.finechat.publish.publisher

import com.amap.api.services.core.PoiItem
import com.dorritra.framework.extension.isNotNullAndEmpty
import com.dorritra.framework.extension.isNullOrEmpty
import com.dorritra.framework.utils.EncodeUtils
import com.dorritra.framework.utils.JsonUtil
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.request.AmapReq
import com.jalbetra.finechat.base.upload.AliUploader

data class PublishTask(
    var coverPath: String?,
    var timestamp: Long,
    var desc: String = "",
    val location: PoiItem?,
    var topicId: Long?,
    val videoPath: String?,
    val latitude: Double?,
    val longitude: Double?,
    val audioPath: String?,
    val audioWave: List<Int>?,
    val duration: Int = 0,
    val musicName: String?,
    val imgs: List<String>?,
    val title: String?,
    val goodsId: String?,
    val goodsIds: String?,
    val linkId: Long? = 0,
    var topicName: String? = ""
) {
    //上传数据
    var uploadRequest: AliUploader.UploadRequest? = null
    var uploadVideoProgress: Float = 0f
    var videoId: String? = null
    val imgsCommper = mutableListOf<String>()
    /**
     * Built once from the account uid and the constructor timestamp, so assigning timestamp later
     * leaves taskId unchanged.
     */
    val taskId: String = "${FCAccount.mInstance.uid}_${timestamp}"
    var firstImage: String? = null

    init {
        // firstImage is still null at this point, so it takes the first entry of imgs whenever
        // imgs is non-empty.
        if (firstImage.isNullOrEmpty() && imgs.isNotNullAndEmpty()) {
            firstImage = imgs?.first()
        }
    }

    fun getProgress(): Float {
        // With a video path, an uploadVideoProgress of 0.5 gives 0.45. Otherwise a request at 0.5
        // gives 0.5, and with no request, 3 of 6 finished images give 0.05.
        return if (videoPath.isNullOrEmpty().not()) {
            0.9f * uploadVideoProgress
        } else {
            if (uploadRequest != null) {
                0.8f * (uploadRequest?.getProgress() ?: 0f) + 0.1f
            } else if (imgs.isNotNullAndEmpty()) {
                imgsCommper.size.toFloat() / imgs!!.size * 0.1f
            } else {
                0f
            }
        }
    }

    fun getUploadImgsString(): String? {
        return if (imgs.isNullOrEmpty()) {
            null
        } else {
            uploadRequest?.let { request ->
                JsonUtil.toJson(request.uploadConfigInfo!!.files!!.map { it.key })
            }
        }
    }

    fun getAudioKey() : String? {
        return if (audioPath.isNullOrEmpty()) {
            null
        } else {
            uploadRequest?.let {
                // Only the first uploaded key is used, cast to String.
                if (it.uploadedKeys.isNotEmpty()) it.uploadedKeys.first() as String else null
            }
        }
    }

    fun getLocationString(): String? {
        return location?.run { JsonUtil.toJsonNoStrict(AmapReq.createFromPOI(this)) }
    }

    fun getCoordinateString(): String? {
        if (latitude == null || longitude == null) return null
        // Longitude comes first, e.g. "(116.4,39.9)".
        return "($longitude,$latitude)"
    }

    fun getMusicWaveString() : String? {
        return if (audioWave == null) {
            null
        } else {
            // Each Int is cut to a byte before Base64 encoding, so 300 becomes 44.
            audioWave.map { it.toByte() }.toByteArray().let {
                EncodeUtils.base64Encode2String(it)
            }
        }
    }
}
