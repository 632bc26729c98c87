/*
 * Runtime exception whose message is the mutable msg, plus a code.
 */
package com.jalbetra.finechat.base.network.exception

/**
 * 描述： 异常返回
 */
class ErrorResponseException(var msg: String?, val code: Int = 0) : RuntimeException() {

    override val message: String?
        get() = msg
}
