/*
 * Reads the SelectionSpec that the latest choose() set. It queries the media store on a background
 * thread and shows the results in a grid, with a camera cell first when capture is set up. A tap
 * toggles an item in selected, after the refusal checks when adding. Done returns the selected
 * paths through finishWith; with crop set and a single picture, it first swaps the content view to
 * the crop layout. A camera photo goes to a file handed over through FileProvider; its path is
 * kept in capturePath and returned or cropped in onActivityResult. Cancelling a crop rebuilds the
 * grid with showGrid, keeping the selection.
 */
package com.ralrafen.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrafen.Matisse
import com.ralrafen.R
import com.ralrafen.SelectionSpec
import com.ralrafen.entity.Item
import com.ralrafen.widget.CropImageView
import com.ralrafen.widget.IncapableDialog
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * The picker: the device's pictures and videos in a grid (newest first, an optional camera entry
 * first); picked ones are numbered or ticked; Done returns their paths, a single picture after
 * cropping it when asked.
 */
class MatisseActivity : BaseActivity() {
    /**
     * Read once when the activity is built, so it holds the settings of the latest choose().
     */
    private val spec = SelectionSpec.current
    private val items = ArrayList<Item>()
    /**
     * Kept in pick order: the index gives each badge's number and the order of the returned paths.
     */
    private val selected = ArrayList<Item>()
    private var capturePath: String? = null
    /**
     * Set in showGrid before the grid creates any cells.
     */
    private var cellSize = 0
    private val adapter = GridAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the activity's views use it.
        if (spec.themeId != 0) setTheme(spec.themeId)
        super.onCreate(savedInstanceState)
        requestedOrientation = spec.orientation
        if (spec.statusIsDark) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        showGrid()
        // The query runs off the main thread. Results are added on the UI thread, so the adapter
        // only sees the list change there.
        Executors.newSingleThreadExecutor().execute {
            val loaded = loadItems()
            runOnUiThread {
                items.addAll(loaded)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showGrid() {
        setContentView(R.layout.matisse_activity)
        findViewById<View>(R.id.matisseBack).setOnClickListener { finish() }
        findViewById<View>(R.id.matisseDone).setOnClickListener { done() }
        findViewById<CheckBox>(R.id.matisseOriginal).apply {
            visibility = if (spec.originalEnable) View.VISIBLE else View.GONE
            setOnCheckedChangeListener { box, checked ->
                val tooBig = selected.count { !it.isVideo && it.size > spec.maxOriginalSizeMb * 1024L * 1024 }
                if (checked && tooBig > 0) {
                    // Unchecking here calls this listener again with checked false. That goes to
                    // the else branch and reports onCheck(false).
                    box.isChecked = false
                    incapable(getString(R.string.matisse_original_too_big, tooBig, spec.maxOriginalSizeMb))
                } else {
                    spec.onCheckedListener?.onCheck(checked)
                }
            }
        }
        // With a 1080 px wide screen, density 3 and no expected size: 1080 / 360 gives 3 columns
        // and 360 px cells. An expected size wider than the screen gives 0, which becomes 1
        // column.
        val columns = resources.displayMetrics.widthPixels /
                (if (spec.gridExpectedSize > 0) spec.gridExpectedSize else (120 * resources.displayMetrics.density).toInt())
        cellSize = resources.displayMetrics.widthPixels / columns.coerceAtLeast(1)
        findViewById<RecyclerView>(R.id.matisseGrid).apply {
            layoutManager = GridLayoutManager(this@MatisseActivity, columns.coerceAtLeast(1))
            adapter = this@MatisseActivity.adapter
        }
        // Also runs when a crop is cancelled, so Done shows the kept selection again.
        updateDone()
    }

    private fun loadItems(): List<Item> {
        val images = spec.mimeTypes.filter { it.isImage }.map { it.mimeTypeName }
        val videos = spec.mimeTypes.filter { !it.isImage }.map { it.mimeTypeName }
        val types = if (spec.showSingleMediaType && (images.isEmpty() || videos.isEmpty())) images + videos
        else spec.mimeTypes.map { it.mimeTypeName }
        // Without types, the IN list would be empty, so no query is made.
        if (types.isEmpty()) return emptyList()
        val result = ArrayList<Item>()
        // One ? placeholder per type, bound from types. Entries of size 0 are skipped, and the
        // newest added come first.
        contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Video.VideoColumns.DURATION, MediaStore.Files.FileColumns.DATA),
            "${MediaStore.Files.FileColumns.SIZE} > 0 AND ${MediaStore.Files.FileColumns.MIME_TYPE} IN (${types.joinToString { "?" }})",
            types.toTypedArray(), "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use {
            while (it.moveToNext()) {
                // The column indexes follow the order of the projection.
                result.add(Item(it.getLong(0), it.getString(1), it.getLong(2), it.getLong(3), it.getString(4)))
            }
        }
        return result
    }

    private fun incapable(message: String) =
        IncapableDialog.newInstance("", message).show(supportFragmentManager, IncapableDialog::class.java.name)

    /** Why [item] can't be added to the selection, or null. */
    private fun refusal(item: Item): String? {
        // With exclusive media types, anything of the other kind already selected refuses the
        // item: a selected picture blocks tapping a video.
        if (spec.mediaTypeExclusive && selected.any { it.isVideo != item.isVideo }) return getString(R.string.matisse_type_conflict)
        // Pictures and videos are counted against their own limits.
        if (item.isVideo && selected.count { it.isVideo } >= spec.maxSelectableVideo) {
            return getString(R.string.matisse_video_limit, spec.maxSelectableVideo)
        }
        if (!item.isVideo && selected.count { !it.isVideo } >= spec.maxSelectableImage) {
            return getString(R.string.matisse_image_limit, spec.maxSelectableImage)
        }
        // Only filters whose constraint types include the item's MIME type apply, and the first
        // non-null cause wins.
        return spec.filters.filter { f -> f.constraintTypes().any { it.mimeTypeName == item.mimeType } }
            .firstNotNullOfOrNull { it.filter(this, item) }?.message
    }

    private fun toggle(item: Item) {
        // Removing a selected item needs no checks; refusal only guards adding.
        if (!selected.remove(item)) {
            val refusal = refusal(item)
            // A refused item changes nothing, and the listener is not told.
            if (refusal != null) return incapable(refusal)
            selected.add(item)
        }
        // The whole grid is rebound because removing an item renumbers the others. With A, B, C
        // selected, removing A makes B 1 and C 2.
        adapter.notifyDataSetChanged()
        updateDone()
        spec.onSelectedListener?.onSelected(selected.map { it.uri }, selected.map { it.path })
    }

    private fun updateDone() {
        findViewById<TextView>(R.id.matisseDone).apply {
            isEnabled = selected.isNotEmpty()
            text = if (selected.isEmpty()) getString(R.string.matisse_done) else getString(R.string.matisse_done_count, selected.size)
        }
    }

    private fun done() {
        val only = selected.singleOrNull()
        // Crop runs only for exactly one selected picture. Otherwise the paths are returned, even
        // with crop set.
        if (spec.crop && only != null && !only.isVideo) crop(only.path) else finishWith(selected.map { it.path })
    }

    private fun finishWith(paths: List<String>) {
        // Copied into an ArrayList, which putStringArrayListExtra requires. obtainPathResult reads
        // it back under the same key.
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, ArrayList(paths)))
        finish()
    }

    private fun capture() {
        // Without a strategy, the camera cell is never shown, so nothing happens.
        val strategy = spec.captureStrategy ?: return
        val dir = if (strategy.isPublic) Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        else getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
        capturePath = file.absolutePath
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, strategy.authority, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = capturePath
        // A cancelled capture leaves the grid as it was.
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK && path != null) {
            if (spec.crop) crop(path) else finishWith(listOf(path))
        }
    }

    private fun crop(path: String) {
        // A picture that cannot be decoded is returned uncropped.
        val bitmap = decode(path) ?: return finishWith(listOf(path))
        setContentView(R.layout.matisse_crop)
        val cropView = CropImageView(this)
        findViewById<FrameLayout>(R.id.matisseCropFrame).addView(cropView)
        cropView.setImage(bitmap, spec.cropOutPutX, spec.cropOutPutY, spec.cropStyle)
        // showGrid inflates the grid layout again and reattaches the same adapter, so items and
        // selection are kept.
        findViewById<View>(R.id.matisseCropCancel).setOnClickListener { showGrid() }
        findViewById<View>(R.id.matisseCropOk).setOnClickListener {
            // A circle crop that is not saved as a square is written as PNG; otherwise it is JPEG
            // at quality 90.
            val circle = spec.cropStyle == CropImageView.Style.CIRCLE && !spec.cropSaveRectangle
            val out = File(cacheDir, "crop_${System.currentTimeMillis()}." + if (circle) "png" else "jpg")
            FileOutputStream(out).use {
                cropView.crop(spec.cropOutPutX, spec.cropOutPutY, circle)
                    .compress(if (circle) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
            }
            finishWith(listOf(out.absolutePath))
        }
    }

    /** The picture at most 2048 px on a side, turned upright. */
    private fun decode(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // The sample doubles until both sides are at most 2048. For 6000x4000: at 2, 3000 is too
        // large; at 4 the result is 1500x1000.
        while (bounds.outWidth / sample > 2048 || bounds.outHeight / sample > 2048) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // With no rotation recorded, the sampled bitmap is returned as it is.
        val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
    }

    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The camera cell is present only when capture and a capture strategy are both set.
         */
        private val cameraOffset get() = if (spec.capture && spec.captureStrategy != null) 1 else 0

        override fun getItemCount() = items.size + cameraOffset

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Cells are square at cellSize and built in code. Child 0 is the image and child 1 is
            // the badge, and onBindViewHolder reads them by index.
            val cell = FrameLayout(parent.context).apply { layoutParams = ViewGroup.LayoutParams(cellSize, cellSize) }
            val padding = (2 * resources.displayMetrics.density).toInt()
            cell.addView(ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(padding, padding, padding, padding)
            })
            val badgeSize = (22 * resources.displayMetrics.density).toInt()
            cell.addView(TextView(parent.context).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }, FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END).apply { setMargins(0, padding * 2, padding * 2, 0) })
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val cell = holder.itemView as FrameLayout
            val image = cell.getChildAt(0) as ImageView
            val badge = cell.getChildAt(1) as TextView
            // With a camera cell, position 0 is the camera and items start at 1.
            if (position < cameraOffset) {
                image.setImageResource(android.R.drawable.ic_menu_camera)
                image.setBackgroundColor(Color.DKGRAY)
                badge.visibility = View.GONE
                cell.setOnClickListener { capture() }
                return
            }
            val item = items[position - cameraOffset]
            image.setBackgroundColor(Color.LTGRAY)
            val engine = spec.imageEngine
            // A 360 px cell at the default scale of 0.5 asks for 180 px thumbnails.
            val resize = (cellSize * spec.thumbnailScale).toInt()
            when {
                // Without an engine, the view loads the item's content Uri itself.
                engine == null -> image.setImageURI(item.uri)
                item.isGif && engine.supportAnimatedGif() -> engine.loadGifThumbnail(this@MatisseActivity, resize, null, image, item.uri)
                else -> engine.loadThumbnail(this@MatisseActivity, resize, null, image, item.uri)
            }
            val index = selected.indexOf(item)
            badge.visibility = View.VISIBLE
            // A selected item shows its 1-based pick number when countable, otherwise a tick. An
            // unselected item shows an empty circle.
            badge.text = if (index < 0) "" else if (spec.countable) (index + 1).toString() else "✓"
            badge.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (index < 0) 0x66000000 else 0xFF1E8AE8.toInt())
                setStroke((resources.displayMetrics.density).toInt(), Color.WHITE)
            }
            cell.setOnClickListener { toggle(item) }
        }
    }

    companion object {
        /**
         * Marks the camera's result in onActivityResult.
         */
        private const val REQUEST_CAPTURE = 0x5201
    }
}
