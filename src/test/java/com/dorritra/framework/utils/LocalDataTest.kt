/*
 * Robolectric tests of on-device data: JsonUtil parsing the region and dialling-code JSON files
 * from the assets, and ImageDownloadHelper saving a picture into the MediaStore image collection.
 * The save test first tries a missing file and expects no toast, then saves a real PNG from the
 * cache, polls the gallery until a row appears and compares its bytes with the source.
 */
package com.dorritra.framework.utils

import android.Manifest
import android.content.ContentUris
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.dorritra.framework.BaseApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What the library reads and writes on the device: the shipped region and country lists, pictures saved to the gallery. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class LocalDataTest {
    @Test
    fun regionAndCountryListsComeFromTheAssets() {
        val app = ApplicationProvider.getApplicationContext<BaseApplication>()
        val provinces = JsonUtil.getFileToCitys(app, "citys_result.json")
        // Only a lower bound, so the exact province count is not pinned.
        assertTrue(provinces.size > 30)
        // The named province must hold exactly one city, whose city code is checked.
        assertEquals("010", provinces.first { it.name == "北京市" }.cities.single().citycode)
        assertEquals("+86", JsonUtil.getFileToInternational(app, "international_number_result.json").first { it.en == "China" }.phone_code)
    }

    @Test
    fun aSavedPictureLandsInTheGallery() {
        val app = ApplicationProvider.getApplicationContext<BaseApplication>()
        // Grants both storage permissions before any save, so they are not why a save fails.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picture = File(app.cacheDir, "blog.png")
        // A blank 8x8 PNG in the cache is the source picture.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // none.png is never created, so this save has no source.
        ImageDownloadHelper.saveImage(activity, null, "file://" + File(app.cacheDir, "none.png").absolutePath)
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getTextOfLatestToast())   // a failed save says nothing
        ImageDownloadHelper.saveImage(activity, null, "file://" + picture.absolutePath)
        val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Content URI of the first image row in the gallery, or null while it has none.
        fun saved() = app.contentResolver.query(gallery, arrayOf(MediaStore.Images.Media._ID), null, null, null)!!
            .use { if (it.moveToFirst()) ContentUris.withAppendedId(gallery, it.getLong(0)) else null }
        // Polls up to 200 times with 20 ms sleeps, in case the save completes after saveImage
        // returns.
        for (i in 0 until 200) {
            if (saved() != null) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        // The stored image must match the source file byte for byte.
        assertArrayEquals(picture.readBytes(), app.contentResolver.openInputStream(saved()!!)!!.use { it.readBytes() })
    }
}
