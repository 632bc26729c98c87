/*
 * Runs the image picker end to end under Robolectric. A content provider under the media authority
 * serves two pictures and a video, and a bare activity launches the picker for images with a cap
 * of one. The picker is then built from that captured launch. The test waits for the grid to fill,
 * picks one picture, tries a second, and confirms, checking the done label, the refusal message
 * and the returned path.
 */
package com.ralrafen

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorritra.framework.BaseApplication
import com.ralrafen.ui.MatisseActivity
import com.ralrafen.widget.IncapableDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The device's media store (stand-in): two pictures and a video, answering the columns and types asked for. */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Each row holds its values in this order: id, MIME type, size, duration, path.
     */
    private val rows = listOf(arrayOf<Any>(1L, "image/jpeg", 2048L, 0L, "/sdcard/DCIM/a.jpg"),
        arrayOf<Any>(2L, "video/mp4", 4096L, 3000L, "/sdcard/DCIM/b.mp4"), arrayOf<Any>(3L, "image/png", 1024L, 0L, "/sdcard/DCIM/c.png"))

    /**
     * Values fill the cursor's columns by position, so the projection must list its columns in
     * that same order. When selection args are given, a row stays only if its MIME type is among
     * them; for example, [image/jpeg, image/png] keeps rows 1 and 3.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection).apply { rows.filter { args == null || it[1] in args }.forEach { addRow(it) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** The picker, as the profile and publish screens start it: pictures only, one at most, the chosen path returned. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class PickerTest {
    @Test
    fun returnsTheChosenPictureAndRefusesOneTooMany() {
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // forResult(7) calls startActivityForResult on host, and Robolectric records the intent
        // instead of launching it, so the next line can read it.
        Matisse.from(host).choose(MimeTypeManager.ofImage(), false).countable(true).maxSelectableImage(1)
            .showSingleMediaType(true).forResult(7)
        val started = shadowOf(host).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, started.intent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.matisseGrid)
        val done = picker.findViewById<TextView>(R.id.matisseDone)
        // Cells may appear late, so each round advances the main looper 20 ms and sleeps 10 ms,
        // for up to 100 rounds, until two cells exist.
        for (i in 0 until 100) {
            if (grid.childCount == 2) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertEquals("the pictures, not the video", 2, grid.childCount)
        assertFalse(done.isEnabled)

        grid.getChildAt(0).performClick()
        assertEquals("完成(1)", done.text.toString())
        // A second pick goes past the cap of one. The refusal dialog is added on the looper, hence
        // the idle before it is looked up by its class-name tag.
        grid.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val refusal = picker.supportFragmentManager.findFragmentByTag(IncapableDialog::class.java.name) as IncapableDialog
        assertTrue(refusal.requireArguments().getString(IncapableDialog.EXTRA_MESSAGE)!!.contains("最多只能选择1张"))

        done.performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Only the first path comes back, because the refused pick was never added.
        assertEquals(listOf("/sdcard/DCIM/a.jpg"), Matisse.obtainPathResult(shadowOf(picker).resultIntent))
    }
}
