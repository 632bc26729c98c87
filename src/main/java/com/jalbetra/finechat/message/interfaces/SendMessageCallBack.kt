/*
 * Callback pair for send results, each with a flag and a nullable code.
 */
package com.jalbetra.finechat.message.interfaces

interface SendMessageCallBack {

    fun onSuccess(yesOrNo: Boolean, code: Int?)

    fun onError(yesOrNo: Boolean, code: Int?)

}
