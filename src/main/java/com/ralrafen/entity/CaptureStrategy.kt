package com.ralrafen.entity

/**
 * Where camera photos go: the shared Pictures folder ([isPublic]) or the app's own, handed to the
 * camera through the FileProvider of [authority].
 */
class CaptureStrategy(val isPublic: Boolean, val authority: String)
