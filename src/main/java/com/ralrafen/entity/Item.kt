package com.ralrafen.entity

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/**
 * One picture or video of the device's media store; [size] in bytes, [duration] in ms.
 */
class Item(val id: Long, val mimeType: String, val size: Long, val duration: Long, val path: String) {
    val isVideo: Boolean get() = mimeType.startsWith("video/")

    val isGif: Boolean get() = mimeType == "image/gif"

    val uri: Uri
        get() = ContentUris.withAppendedId(
            if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
        )
}
