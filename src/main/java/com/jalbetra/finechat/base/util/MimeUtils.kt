package com.jalbetra.finechat.base.util

import android.webkit.MimeTypeMap
import java.io.File

object MimeUtils {
    /** The MIME type for the file's extension, "" when unknown. */
    fun getMIMEType(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: ""
}
