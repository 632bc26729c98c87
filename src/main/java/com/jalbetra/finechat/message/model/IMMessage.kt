/*
 * Wraps an instant-messaging SDK message into a chat-screen model, filling type, display text,
 * media paths, sizes and blog references from the message's elements. The constructor walks the
 * elements in order and hands each to a type-specific handler; handlers can overwrite each other's
 * results, so element order decides the final state. Companion factories build outgoing image,
 * sound, video, call, text, comment and edit-state messages, then wrap them through the same
 * constructor. Instance methods read live state back from the wrapped message: revoke window,
 * status and identity by message id.
 */
package com.jalbetra.finechat.message.model

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.TextUtils
import com.google.gson.JsonObject
import com.dorritra.framework.BaseApplication
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.utils.DateUtils
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.ImageUtils
import com.dorritra.framework.utils.JsonUtil
import com.dorritra.framework.utils.LogUtils
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.SubTopic
import com.jalbetra.finechat.message.IMMessageType
import com.jalbetra.finechat.message.MsgConstant
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMImageType
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.TIMSnapshot
import com.tencent.imsdk.TIMSoundElem
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.TIMVideo
import com.tencent.imsdk.TIMVideoElem
import com.tencent.imsdk.ext.message.TIMMessageDraft
import com.tencent.imsdk.ext.message.TIMMessageLocator
import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IMMessage {
    var isBlogDelete: Boolean = false
    /**
     * True only when a textInput custom element carries a non-zero "edit" value.
     */
    var isEdit = false
        private set
    var soundSeconds: Int = 0  //语音时长(秒)
        private set
    var videoSeconds: Long = 0L  //视频时长(秒)
        private set
    /**
     * Snapshot sizes come from the video element's snapshot info, so they are set only for video
     * messages.
     */
    var snapshotWidth : Long = 0L
        private set
    var snapshotHeight : Long = 0L
        private set

    var imCall: ImCall? = null //通话
    /**
     * Starts as default; the handlers overwrite it, but the text and blog.info handlers only
     * replace the default value, so an earlier media or text type survives them.
     */
    var msgType: IMMessageType = IMMessageType.IMMessageTypeDefault
    /**
     * Built from the snapshot's uuid as a cache file name; the element's own local snapshot path
     * goes to snapsLocal instead.
     */
    var snapshotPath: String? = ""
        private set
    var soundElem : TIMSoundElem? = null
        private set
    var videoElem: TIMVideoElem? = null
        private set
    var blog: Blog? = null
    var channel: SubTopic? = null
        private set
    var likeExtra : LikeExtra? = null
        private set
    /**
     * Null only after the draft constructor; timestamp and remove() dereference it with !! and
     * throw in that case.
     */
    var msg: TIMMessage? = null
    /**
     * Holds the message text, or a bracketed placeholder for media, calls and unsupported
     * messages.
     */
    var text: String = ""
        private set
    /**
     * Filled from a comment element's "id", a blog.info extra's "bid", or a like extra's bid,
     * whichever element comes last.
     */
    var bid: Long = 0
        private set
    /**
     * Set from the Large image entry, then overwritten by a width/height custom element if one
     * follows it in the message.
     */
    var imgWidth: Int = 0
        private set
    var imgHeight: Int = 0
        private set
    var imgOriginPath = ""
        private set
    var imgUrl = ""
        private set
    var imgOriginUrl = ""
        private set
    var videoOriginPath = ""
        private set
    var snapsLocal = ""
        private set
    private var timeString: String = ""
    var soundCachePath = ""
        private set
    var soundPath = ""
        private set
    var videoCachePath = ""
        private set
    var uid = ""//用户id
        private set
    var sendPeer: Boolean = false
        get
        private set


    /**
     * msg is assigned before the loop so the handlers can read the message id; element types other
     * than the five handled here are skipped.
     */
    constructor(timMessage: TIMMessage) {
        msg = timMessage
        uid = timMessage.sender
        msgType = IMMessageType.IMMessageTypeDefault

        // createImgMsg adds the image before its rotation element, so the swapped custom size
        // replaces the Large entry's size.
        for (i in 0 until timMessage.elementCount) {
            val element = timMessage.getElement(i)
            if (element.type == TIMElemType.Image) {
                dealImgMsg((element as TIMImageElem))
            } else if (element.type == TIMElemType.Sound) {
                dealSoundMsg((element as TIMSoundElem))
            } else if (element.type == TIMElemType.Custom) {
                dealCustomMsg((element as TIMCustomElem))
            } else if (element.type == TIMElemType.Text) {
                dealTextMsg((element as TIMTextElem))
            } else if (element.type == TIMElemType.Video) {
                dealVideoMsg(element as TIMVideoElem)
            }
        }

        // Reached, for example, by a message whose only element is custom JSON with none of the
        // recognised keys, or with only width and height.
        if (this.msgType == IMMessageType.IMMessageTypeDefault) {
            dealUnkonwMsg()
        }
    }

    /**
     * Leaves every field at its default and msg null.
     */
    constructor(draftMessage: TIMMessageDraft)

    companion object {
        // Values of the custom JSON "type" field (and the keys type and extra) that dealCustomMsg
        // matches on.
        const val BLOG_INFO = "blog.info"
        const val BLOG_LIKE = "blog.like"
        const val CHANNEL = "channel"
        const val INPUT = "textInput"
        const val EXTRA = "extra"
        const val TYPE = "type"

        const val CUSTOM_STR_MATCH = "match"
        // Shared by all instances; holds the last path that createVideoMsg got through metadata,
        // thumbnail and snapshot saving with.
        var videoOriginUri: String? = null
            private set
        fun createImgMsg(filePath: String, compressed: Boolean, customStr: String?=null): IMMessage {

            val imageElem = TIMImageElem()
            imageElem.path = filePath
            val msg = TIMMessage()
            msg.timestamp = System.currentTimeMillis() / 1000

            if(!compressed) {
                //发送原图
                imageElem.level = 0
            }

            msg.addElement(imageElem)
            // For a rotated file the size is stored swapped: index 1 becomes width and index 0
            // height, so [4000, 3000] is sent as width 3000, height 4000; a zero or negative first
            // value skips the element.
            if (ImageUtils.isRotated(filePath)) {

                val srcSize = ImageUtils.getImageOriginSize(filePath)
                if (srcSize[0] > 0) {
                    val element = TIMCustomElem()

                    val jsonObj = JsonObject()
                    //图片宽和高上下颠倒了
                    jsonObj.addProperty("width", srcSize[1]) // 图片宽度
                    jsonObj.addProperty("height", srcSize[0]) // 图片高度

                    element.data = jsonObj.toString().toByteArray(Charsets.UTF_8)
                    msg.addElement(element)
                }
            }
            msg.customStr = customStr
            return IMMessage(msg)
        }

        fun createSoundMsg(recordPath: String, duration: Int, customStr: String?=null): IMMessage {


            // Fails before any message is created, so no element is added for a missing file.
            if (!FileUtils.isFile(recordPath)) {
                throw  IllegalArgumentException("录音文件不存在")
            }

            val msg = TIMMessage()

            msg.timestamp = System.currentTimeMillis() / 1000

            val elem = TIMSoundElem()
            // The wrapper later reads this back as soundSeconds.
            elem.duration =duration.toLong() // 语音时长
            elem.path = recordPath //语音文件
            msg.addElement(elem)
            msg.customStr = customStr
            return IMMessage(msg)
        }

        fun createVideoMsg(videoPath: String, customStr: String?=null): IMMessage {

            if (!FileUtils.isFile(videoPath)) {
                throw  IllegalArgumentException("视频文件不存在")
            }

            // Released in finally, so it is freed whether extraction succeeds or throws.
            val retriever =MediaMetadataRetriever()

            val msg = TIMMessage()

            val fileElem = TIMVideoElem()
            val timVideo = TIMVideo()
            val timSnapshot = TIMSnapshot()

            try {
                retriever.setDataSource(videoPath)
                val metaDuaration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val metaW = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val metaH = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                // The frame grabbed here is written to the video cache directory as the snapshot
                // JPEG further down.
                val imageBitmap = ThumbnailUtils.createVideoThumbnail(videoPath,  MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
                val metaR = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)

                // With 90° or 270° rotation the stored frame is sideways, so metadata 1920×1080 at
                // "90" gives a 1080×1920 snapshot.
                if(metaR=="90" || metaR=="270") { //需要旋转设置w和h
                    timSnapshot.width =metaH.toLong()
                    timSnapshot.height = metaW.toLong()
                } else {
                    timSnapshot.width =metaW.toLong()
                    timSnapshot.height = metaH.toLong()
                }

                // The file name is the current time to the second, e.g.
                // picture_<yyyyMMdd_HHmmss>.jpg.
                val snapshotPath = FileUtils.getVideoCacheDir(BaseApplication.mApplication).toString() +
                        File.separator +
                        "picture_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                            .format(Date()) + ".jpg"

                com.blankj.utilcode.util.ImageUtils.save(imageBitmap,
                        File(snapshotPath),
                        Bitmap.CompressFormat.JPEG)

                // Metadata duration is in milliseconds, e.g. "15500" becomes 15; a missing value
                // makes the conversion throw, and the exception reaches the caller after release.
                timVideo.duaration = metaDuaration.toLong()/1000 //视频时长
                timVideo.type = "mp4" //视频类型

                fileElem.snapshot = timSnapshot
                fileElem.video = timVideo
                fileElem.snapshotPath = snapshotPath //截图文件路径
                fileElem.videoPath = videoPath //视频文件

                videoOriginUri = videoPath

                // Only added when everything above succeeded. Any exception is passed on to the
                // caller.
                msg.addElement(fileElem)
            } catch (e: Exception) {
                // Rethrown unchanged; the finally block still runs first.
                throw e
            } finally {
                retriever.release()
            }
            msg.customStr = customStr
            return IMMessage(msg)
        }

        // Sends the call object as JSON; the constructor treats it as a call only if that JSON
        // contains "channelId". No timestamp or customStr is set here.
        fun createCallMsg(imCall: ImCall): IMMessage {
            val msg = TIMMessage()
            val element = TIMCustomElem()
            // Encoded as UTF-8 because dealCustomMsg decodes element data with UTF-8.
            element.data = JsonUtil.with().toJson(imCall).toByteArray(Charset.forName("utf-8"))
            msg.addElement(element)
            return IMMessage(msg)
        }

        fun createTextMsg(text: String, customStr:String?=null): IMMessage {
            val msg = TIMMessage()
            val element = TIMTextElem()
            element.text = text
            msg.addElement(element)
            msg.customStr = customStr
            return IMMessage(msg)
        }

        // The text element is handled first and sets the type to Text, so the blog.info branch
        // keeps Text and only fills bid.
        fun createCommentMsg(text: String, bid: Long): IMMessage {
            val msg = TIMMessage()
            val element = TIMTextElem()
            element.text = text
            msg.addElement(element)
            val element1 = TIMCustomElem()
            val root = JsonObject()
            val obj = JsonObject()
            // bid goes out as a JSON string; Gson's asLong parses it back on receipt.
            obj.addProperty("bid", bid.toString())
            root.addProperty("type", BLOG_INFO)
            root.add(EXTRA, obj)
            element1.data = root.toString().toByteArray(Charset.forName("utf-8"))
            msg.addElement(element1)
            return IMMessage(msg)
        }

        // Yields an IMMessageTypeInput message, which conversationIgnore() always reports as
        // ignorable.
        fun createEditMsg(isEdit: Boolean): IMMessage {
            val msg = TIMMessage()
            val element = TIMCustomElem()
            val root = JsonObject()
            val obj = JsonObject()
            obj.addProperty("edit", if (isEdit) 1 else 0)
            root.addProperty("type", INPUT)
            root.add(EXTRA, obj)
            element.data = root.toString().toByteArray(Charset.forName("utf-8"))
            msg.addElement(element)
            LogUtils.d(obj)
            return IMMessage(msg)
        }
    }


    val timestamp: Long
        get() = msg!!.timestamp()

    //判断自己发的消息
    val isSelf: Boolean
        get() = msg?.isSelf ?: false

    /**
     * Allows revoking within 120 seconds of the send time: sent at 1000, now 1119 gives true, 1120
     * gives false; false when there is no message.
     */
    fun canRevoke() : Boolean {
        return msg?.run {
            val curTime = System.currentTimeMillis()/1000
            if (curTime - timestamp() < 2*60) {
                return true
            } else {
                return false
            }
        } ?: false
    }

    fun isRevoked(): Boolean {
        return msg?.run {
            status() == TIMMessageStatus.HasRevoked
        } ?: false
    }

    fun remove(): Boolean {
        return msg!!.remove()
    }

    fun timeText(): String {
        return DateUtils.getChatTimeStr(timestamp)
    }

    /**
     * Input-state messages are always ignored; like messages are ignored per direction, by
     * receiveIgnore for received and ignore for sent ones.
     */
    fun conversationIgnore(): Boolean {
        return msgType == IMMessageType.IMMessageTypeInput
                ||
                (!isSelf && msgType == IMMessageType.IMMessageTypeLike && likeExtra?.receiveIgnore == true)
                ||
                (isSelf && msgType == IMMessageType.IMMessageTypeLike && likeExtra?.ignore == true)
    }

    fun isSelfLike(): Boolean {
        return isSelf && msgType == IMMessageType.IMMessageTypeLike
    }

    /**
     * Falls back to Invalid when there is no wrapped message.
     */
    val status: TIMMessageStatus
        get() = msg?.status() ?: TIMMessageStatus.Invalid

    fun getMsgId(): String {
        return msg?.run {
            msgId
        } ?: ""
    }

    fun showTitle(): String {
        return ""
    }

    /**
     * Depends only on the message id, so IMMessages that compare equal also hash equal; an empty
     * id gives 17 × 31 = 527.
     */
    override fun hashCode(): Int {
        var i = 17
        i = i.times(31) + if (TextUtils.isEmpty(getMsgId())) 0 else getMsgId().hashCode()
        return i
    }

    /**
     * A locator compares through the SDK's checkEquals; two wrappers match only when both hold a
     * message and their ids are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other is TIMMessageLocator) {
            return msg?.run {
                this.checkEquals(other)
            } ?: false
        } else if (other is IMMessage) {
            if (msg != null && other.msg != null) {
                return getMsgId() == other.getMsgId()
            }
            return false
        } else {
            return false
        }
    }

    /**
     * Only upgrades the default type, so an image or sound message with a text element keeps its
     * media type; the last text element's text wins.
     */
    private fun dealTextMsg(elem: TIMTextElem) {
        if (msgType == IMMessageType.IMMessageTypeDefault) {
            msgType = IMMessageType.IMMessageTypeText
        }
        if (elem.text.startsWith(
                MsgConstant.DIRTY_WORD_PREFIX
            )
        ) {
            // Only the marker is stripped; the rest of the text is kept as sent.
            text = elem.text.removePrefix(MsgConstant.DIRTY_WORD_PREFIX)
        } else {
            text = elem.text
        }
    }

    private fun dealImgMsg(elem: TIMImageElem) {
        this.msgType = IMMessageType.IMMessageTypeImg
        this.text = "[图片]"
        this.imgOriginPath = elem.path

        // Only Large and Original entries are read; any other entry type is ignored.
        elem.imageList.forEach {
            if (it.type == TIMImageType.Large) {
                imgUrl = it.url
                imgWidth = it.width.toInt()
                imgHeight = it.height.toInt()
            } else if (it.type == TIMImageType.Original) {
                imgOriginUrl = it.url
            }
        }
    }

    private fun dealSoundMsg(elem: TIMSoundElem) {
        this.msgType = IMMessageType.IMMessageTypeSound
        this.text = "[语音]"
        this.soundSeconds = elem.duration.toInt()
        // Cache file name is the message id plus ".mp3"; msg is set in the constructor before this
        // runs.
        this.soundCachePath = FileUtils.getFile((msg?.msgId) + ".mp3").absolutePath
        this.soundPath = elem.path
        this.soundElem = elem
    }

    private  fun  dealVideoMsg(elem: TIMVideoElem) {
        this.msgType = IMMessageType.IMMessageTypeVideo

        text = "[视频]"
        // getUrl answers asynchronously, so videoCachePath stays empty until onSuccess runs;
        // errors leave it unchanged.
        val callback = object : TIMValueCallBack<String> {
            override fun onError(i: Int, s: String?) {
            }

            override fun onSuccess(p0: String?) {
                videoCachePath = p0!!
            }
        }
        elem.videoInfo.getUrl(callback)

        videoSeconds = elem.videoInfo.duaration
        snapshotPath = FileUtils.getFile(elem.snapshotInfo.uuid).absolutePath

        snapshotHeight = elem.snapshotInfo.height
        snapshotWidth = elem.snapshotInfo.width
        videoOriginPath = elem.videoPath
        snapsLocal = elem.snapshotPath
        videoElem = elem
    }

    /**
     * Keys are tested in a fixed order: "channelId" first, then id with uid, then width with
     * height, then type with extra; parse failures are logged and swallowed, keeping any fields
     * already set.
     */
    private fun dealCustomMsg(elem: TIMCustomElem) {
        try {
            val json = JsonUtil.fromJson(String(elem.data, Charsets.UTF_8))

            json?.run {
                if (this.has("channelId")) {
                    msgType = IMMessageType.IMMessageTypeCall
                    this@IMMessage.imCall = JsonUtil.with().fromJson(this, ImCall::class.java)
                    this@IMMessage.text = "[音视频通话]"
                    // Leaves only this handler; the constructor still processes the remaining
                    // elements.
                    return
                } else if (this.has("id") && this.has("uid")) {
                    msgType = IMMessageType.IMMessageTypeComment
                    bid = this.get("id").asLong
                } else if (this.has("width") && this.has("height")) {
                    imgWidth = this.get("width").asInt
                    imgHeight = this.get("height").asInt
                } else if (this.has(TYPE) && this.has(EXTRA)) {
                    val type1 = this.get(TYPE).asString
                    when (type1) {
                        CHANNEL -> {
                            msgType = IMMessageType.IMMessageTypeChannel
                            channel = JsonUtil.with()
                                .fromJson(this.get(EXTRA).asJsonObject.get(CHANNEL),
                                SubTopic::class.java)
                        }

                        INPUT -> {
                            msgType = IMMessageType.IMMessageTypeInput
                            isEdit = this.get(EXTRA).asJsonObject.get("edit").asInt != 0
                        }

                        BLOG_INFO-> {
                            if (msgType == IMMessageType.IMMessageTypeDefault) {
                                msgType = IMMessageType.IMMessageTypeComment
                            }
                            bid = this.get(EXTRA).asJsonObject.get("bid").asLong
                        }

                        BLOG_LIKE -> {
                            msgType = IMMessageType.IMMessageTypeLike
                            likeExtra = JsonUtil.fromJson(this.get(EXTRA), LikeExtra::class.java)
                            // bid is copied only when the like extra has one; otherwise the
                            // earlier value stays.
                            likeExtra?.bid?.run {
                                this@IMMessage.bid = likeExtra!!.bid!!
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.eTag(TAG(), e)
        }
    }


    /**
     * Makes an unrecognised message display as text with a not-supported notice.
     */
    private fun dealUnkonwMsg() {
        msgType = IMMessageType.IMMessageTypeText
        text = "当前版本不支持此消息"
    }


}
