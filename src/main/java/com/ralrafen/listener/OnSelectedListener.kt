package com.ralrafen.listener

import android.net.Uri

/** Told the selection each time it changes. */
interface OnSelectedListener {
    fun onSelected(uriList: List<Uri>, pathList: List<String>)
}
