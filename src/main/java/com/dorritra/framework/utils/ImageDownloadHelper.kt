/*
 * Saves an image that the image loader already holds for a url into a local file, then registers
 * that file with the device gallery. saveImage first asks PermissionUtils for the storage
 * permission group; only its granted callback continues, building the target path through
 * FileUtils and passing it to saveImageWithNetWork. That method copies the cached image on a
 * background thread and, back on the main thread, calls MediaUtils.insertImage and shows a toast
 * only when the copy reported success.
 */
package com.dorritra.framework.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.dorritra.framework.image.ImageLoadUtil
import com.dorritra.framework.view.CusToast
import java.io.File

object ImageDownloadHelper {
    fun saveImage(context: Context, saveImageLocalPath: String?, url: String) {
        PermissionUtils.permission("android.permission-group.STORAGE").callback(object : PermissionUtils.AutoTipCallback(context) {
            override fun onGranted(permissionsGranted: MutableList<String>) {
                // A non-null saveImageLocalPath picks the caller's folder; otherwise FileUtils
                // chooses the location, in both cases naming the file from the url.
                val path = if (saveImageLocalPath != null) FileUtils.generateImageFilePath(saveImageLocalPath, url) else FileUtils.generateImageFilePath(url)
                saveImageWithNetWork(context, url, path)
            }
        }).request(context)
    }

    @SuppressLint("StaticFieldLeak")
    private fun saveImageWithNetWork(context: Context, url: String, path: String) {
        // doInBackground runs off the main thread and onPostExecute runs on it, so the gallery
        // insert and toast wait until the copy has finished.
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean {
                return try {
                    FileUtils.copyFile(ImageLoadUtil.getBitmapFromCache(context, url), File(path))
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }

            override fun onPostExecute(isSuccess: Boolean) {
                super.onPostExecute(isSuccess)
                if (isSuccess) {
                    MediaUtils.insertImage(context, path)
                    CusToast.txt("已保存到相册")
                }
            }
        }.execute()
    }
}
