/*
 * Returns the context's package name, or an empty string for a null context.
 */
package com.ralrafen.utils

import android.content.Context

object Platform {
    fun getPackageName(context: Context?): String = context?.packageName.orEmpty()
}
