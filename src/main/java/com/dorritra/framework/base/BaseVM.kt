package com.dorritra.framework.base

import androidx.lifecycle.ViewModel

open class BaseVM : ViewModel() {

    protected var start = 0
    var isRefresh = false
    var type: Int = 0
    protected var size: Int = 10
    var action: String? = null

     /**
      * The result arrives as Any?, so each implementation must cast it and handle null.
      */
     interface OnResultListener {
        fun OnResult(t: Any?)
    }

}
