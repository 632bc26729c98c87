/*
 * Names the image and video types the picker can offer. isImage separates them by the "image/"
 * prefix, and the rest are treated as video.
 */
package com.ralrafen

/**
 * The media types the picker can offer.
 */
enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp"),
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    QUICKTIME("video/quicktime"),
    THREEGPP("video/3gpp"),
    MKV("video/x-matroska"),
    WEBM("video/webm"),
    AVI("video/avi");

    val isImage: Boolean get() = mimeTypeName.startsWith("image/")
}
