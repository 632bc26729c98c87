package com.dorritra.framework.base

import androidx.lifecycle.ViewModel

open class BaseVM : ViewModel() {

    protected var start = 0
    // Read and set as a property and through isRefresh()/setRefresh(); the accessors get other JVM names.
    @get:JvmName("refreshFlag") @set:JvmName("refreshFlag")
    var isRefresh = false
    var type: Int = 0
    @get:JvmName("pageSize")
    protected var size: Int = 10
    var action: String? = null

    fun isRefresh() = isRefresh

    fun setRefresh(refresh: Boolean) {
        isRefresh = refresh
    }

    fun getSize() = size

     /**
      * The result arrives as Any?, so each implementation must cast it and handle null.
      */
     interface OnResultListener {
        fun OnResult(t: Any?)
    }

}
