/*
 * Callback giving an integer progress value for one message.
 */
package com.jalbetra.finechat.message.interfaces

import com.jalbetra.finechat.message.model.IMMessage

interface OnUploadProgressCallBack {

    fun onUploadProgress(msg: IMMessage, progress: Int)

}
