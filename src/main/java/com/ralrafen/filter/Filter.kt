package com.ralrafen.filter

import android.content.Context
import com.ralrafen.MimeType
import com.ralrafen.entity.IncapableCause
import com.ralrafen.entity.Item

/**
 * A rule an item of [constraintTypes] must pass to be selected.
 */
abstract class Filter {
    abstract fun constraintTypes(): Set<MimeType>

    /** Null when [item] may be selected, else the reason it may not. */
    abstract fun filter(context: Context, item: Item): IncapableCause?
}
