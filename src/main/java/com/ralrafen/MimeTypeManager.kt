package com.ralrafen

import java.util.EnumSet

/**
 * Sets of media types to choose from.
 */
object MimeTypeManager {
    fun ofImage(): Set<MimeType> = EnumSet.allOf(MimeType::class.java).filterTo(EnumSet.noneOf(MimeType::class.java)) { it.isImage }

    fun ofAll(): Set<MimeType> = EnumSet.allOf(MimeType::class.java)
}
