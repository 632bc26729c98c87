/*
 * Single-method callback handed a list of uid strings.
 */
package com.jalbetra.finechat.message.interfaces

interface AsyncUpdateConversationCallBack {

    fun AsyncUpdateConversation(uids: ArrayList<String>)
}
