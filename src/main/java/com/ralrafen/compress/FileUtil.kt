package com.ralrafen.compress

import java.io.File

object FileUtil {
    /** The file at [path], or null for a blank path. */
    fun getFileByPath(path: String?): File? = if (path.isNullOrBlank()) null else File(path)
}
