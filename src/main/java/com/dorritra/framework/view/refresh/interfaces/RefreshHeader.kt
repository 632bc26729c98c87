package com.dorritra.framework.view.refresh.interfaces

import android.view.View

/**
 * The view shown above the content while it is pulled down and refreshing.
 */
interface RefreshHeader {
    val view: View
}
