/*
 * Single-method callback reporting completion with one Boolean result.
 */
package com.jalbetra.finechat.message.interfaces

interface CommonFinishCallBack {
    fun block(res: Boolean)
}
