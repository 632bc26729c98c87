/*
 * Callback pair for revoking a message; the error variant also carries an error string.
 */
package com.jalbetra.finechat.message.interfaces

import com.jalbetra.finechat.message.model.IMMessage

interface RevokeMessageCallBack {

    fun RevokeMessageError(yesOrNo: Boolean, msg: IMMessage,error:String)

    fun RevokeMessageSuccess(yesOrNo: Boolean, msg: IMMessage)

}
