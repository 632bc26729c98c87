/*
 * One instance per process keeps the application context. compressToFile reads the picture's
 * bounds, picks a power-of-two sample, decodes, then scales and rotates with a single matrix. The
 * result is written as JPEG under the cache's compress folder.
 */
package com.ralrafen.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks pictures for upload: at most [maxWidth] x [maxHeight] px, turned upright, saved as JPEG
 * of [quality] in the app's cache.
 */
class CompressHelper private constructor(private val context: Context) {
    private val maxWidth = 720
    private val maxHeight = 960
    private val quality = 80

    companion object {
        @Volatile
        private var instance: CompressHelper? = null

        /**
         * Double-checked locking around the volatile instance. Only the application context is
         * stored, so no activity is held.
         */
        fun getDefault(context: Context): CompressHelper =
            instance ?: synchronized(this) { instance ?: CompressHelper(context.applicationContext).also { instance = it } }
    }

    /** The compressed copy of [file] (the file itself when it can't be decoded). */
    fun compressToFile(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // When the bounds cannot be read, the file is not a decodable picture, so the original is
        // returned.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return file
        var sample = 1
        // The sample doubles while halving again would still leave both sides at or above the
        // maxima. For 4000x3000, sample 2 is checked: 1000 is at least 720 but 750 is under 960,
        // so decoding uses sample 2 and gives 2000x1500.
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) sample *= 2
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return file
        // The short side is fitted to maxWidth and the long side to maxHeight, and the picture is
        // never enlarged. For 2000x1500: 720/1500 and 960/2000 are both 0.48, giving 960x720.
        val scale = minOf(1f, maxWidth.toFloat() / minOf(bitmap.width, bitmap.height), maxHeight.toFloat() / maxOf(bitmap.width, bitmap.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            // The Exif rotation is applied after scaling, so the saved picture is upright.
            postRotate(rotation(file))
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The timestamp keeps repeated compressions of the same file from overwriting each other.
        val out = File(File(context.cacheDir, "compress").apply { mkdirs() }, file.nameWithoutExtension + "_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return out
    }

    private fun rotation(file: File): Float =
        when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
}
