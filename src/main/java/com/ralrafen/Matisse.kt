package com.ralrafen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.fragment.app.Fragment
import com.ralrafen.engine.ImageEngine
import com.ralrafen.entity.CaptureStrategy
import com.ralrafen.filter.Filter
import com.ralrafen.listener.OnCheckedListener
import com.ralrafen.listener.OnSelectedListener
import com.ralrafen.ui.MatisseActivity
import com.ralrafen.widget.CropImageView

/**
 * Entry of the image/video picker: Matisse.from(activity or fragment).choose(types, exclusive)…
 * .forResult(code); the picked files' paths come back in the result, read with [obtainPathResult].
 */
class Matisse private constructor(private val activity: Activity, private val fragment: Fragment?) {

    companion object {
        const val EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path"

        fun from(activity: Activity) = Matisse(activity, null)

        fun from(fragment: Fragment) = Matisse(fragment.requireActivity(), fragment)

        /** The paths of the picked files, in the order picked. */
        fun obtainPathResult(data: Intent?): List<String> =
            data?.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH) ?: emptyList()
    }

    /**
     * Offers [mimeTypes]; with [mediaTypeExclusive] pictures and videos can't be picked together.
     */
    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean): SelectionCreator {
        SelectionSpec.current = SelectionSpec(mimeTypes, mediaTypeExclusive)
        return SelectionCreator(this)
    }

    internal fun start(requestCode: Int) {
        val intent = Intent(activity, MatisseActivity::class.java)
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity.startActivityForResult(intent, requestCode)
    }
}

/** The picker's settings, set by a [SelectionCreator] and read by the picker screen. */
internal class SelectionSpec(val mimeTypes: Set<MimeType>, val mediaTypeExclusive: Boolean) {
    var showSingleMediaType = false
    var countable = false
    var capture = false
    var captureStrategy: CaptureStrategy? = null
    var maxSelectableImage = 1
    var maxSelectableVideo = 1
    var crop = false
    var cropOutPutX = 0
    var cropOutPutY = 0
    var cropStyle = CropImageView.Style.RECTANGLE
    var cropSaveRectangle = false
    var statusIsDark = false
    var themeId = 0
    var thumbnailScale = 0.5f
    var gridExpectedSize = 0
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    var imageEngine: ImageEngine? = null
    var onSelectedListener: OnSelectedListener? = null
    var originalEnable = false
    var maxOriginalSizeMb = Int.MAX_VALUE
    var onCheckedListener: OnCheckedListener? = null
    val filters = ArrayList<Filter>()

    companion object {
        /** The settings of the latest choose(). */
        var current = SelectionSpec(emptySet(), true)
    }
}

/**
 * The picker's settings, in a chain ending with [forResult].
 */
class SelectionCreator internal constructor(private val matisse: Matisse) {
    private val spec = SelectionSpec.current

    /** Numbers (true) or ticks on the selected items. */
    fun countable(countable: Boolean) = apply { spec.countable = countable }

    /** A camera entry first in the grid; needs [captureStrategy]. */
    fun capture(enable: Boolean) = apply { spec.capture = enable }

    fun captureStrategy(strategy: CaptureStrategy) = apply { spec.captureStrategy = strategy }

    fun maxSelectableImage(max: Int) = apply { spec.maxSelectableImage = max }

    fun maxSelectableVideo(max: Int) = apply { spec.maxSelectableVideo = max }

    /** Crop a single picked picture before returning it. */
    fun isCrop(crop: Boolean) = apply { spec.crop = crop }

    fun cropOutPutX(width: Int) = apply { spec.cropOutPutX = width }

    fun cropOutPutY(height: Int) = apply { spec.cropOutPutY = height }

    fun cropStyle(style: CropImageView.Style) = apply { spec.cropStyle = style }

    /** Save a circle crop as its square (true) or masked to the circle. */
    fun isCropSaveRectangle(rectangle: Boolean) = apply { spec.cropSaveRectangle = rectangle }

    /** With only one kind of media chosen, list nothing of the other kind. */
    fun showSingleMediaType(single: Boolean) = apply { spec.showSingleMediaType = single }

    /** Dark status bar icons on the picker. */
    fun setStatusIsDark(dark: Boolean) = apply { spec.statusIsDark = dark }

    fun theme(themeId: Int) = apply { spec.themeId = themeId }

    /** Thumbnail size as a part of the grid cell. */
    fun thumbnailScale(scale: Float) = apply { spec.thumbnailScale = scale }

    /** About how wide a grid cell should be (px); the column count follows from it. */
    fun gridExpectedSize(size: Int) = apply { spec.gridExpectedSize = size }

    fun restrictOrientation(orientation: Int) = apply { spec.orientation = orientation }

    fun imageEngine(engine: ImageEngine) = apply { spec.imageEngine = engine }

    fun setOnSelectedListener(listener: OnSelectedListener) = apply { spec.onSelectedListener = listener }

    /** Offer the "original size" switch. */
    fun originalEnable(enable: Boolean) = apply { spec.originalEnable = enable }

    /** The largest picture (MB) "original size" allows. */
    fun maxOriginalSize(sizeMb: Int) = apply { spec.maxOriginalSizeMb = sizeMb }

    fun setOnCheckedListener(listener: OnCheckedListener) = apply { spec.onCheckedListener = listener }

    fun addFilter(filter: Filter) = apply { spec.filters.add(filter) }

    fun forResult(requestCode: Int) = matisse.start(requestCode)
}
