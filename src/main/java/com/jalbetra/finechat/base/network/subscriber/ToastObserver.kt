package com.jalbetra.finechat.base.network.subscriber

import android.content.Context
import com.dorritra.framework.view.CusToast
import com.jalbetra.finechat.base.network.exception.ErrorResponseException

/** A BaseObserver that toasts the server's message when a call fails. */
open class ToastObserver<T> @JvmOverloads constructor(context: Context? = null) : BaseObserver<T>(context) {

    override fun onError(t: Throwable) {
        if (t is ErrorResponseException) CusToast.txt(t.msg)
    }
}
