/*
 * Reads metadata from media files and records a saved image in the shared MediaStore.
 * getVideoBitrate and getMediaDuration each open a native reader on a path, read one value and
 * release the reader. insertImage builds one images row for an existing file: a title made of
 * "scv" plus a timestamp, the file's own name as display name, a fixed JPEG type and times in
 * seconds. It then inserts the row and, from Android 10, copies the file's bytes into the row's
 * uri.
 */
package com.dorritra.framework.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaUtils {
    @Throws(IOException::class)
    fun getVideoBitrate(path: String): String? {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
        } finally {
            mmr.release()
        }
    }

    fun insertImage(context: Context, path: String) {
        val file = File(path)
        val nowFile = Date()
        // The pattern gives a 15-character stamp, so the title becomes "scv" followed by that
        // stamp.
        val formatDate = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val name = String.format("scv%s", formatDate)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        // The type is always image/jpeg, whatever the file's real format.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // From Android 10 the media store refuses a path: it keeps the file, written through the row's uri below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.DATA, path)
        // MediaStore date columns count seconds, so 1234567 ms becomes 1234.
        val dateTaken = nowFile.time / 1000
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken)
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken)
        if (file.exists()) {
            values.put(MediaStore.Images.Media.SIZE, FileUtils.getFileLength(file))
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && file.exists()) {
            context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
    }

    /**
     * Errors from setDataSource or prepare are printed and swallowed; the duration is still read
     * and the player is always released before returning.
     */
    fun getMediaDuration(path: String): Int {
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val duration = mediaPlayer.duration
        mediaPlayer.release()
        return duration
    }
}
