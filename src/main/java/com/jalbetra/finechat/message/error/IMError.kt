/*
 * A Throwable subclass that carries only a message string.
 */
package com.jalbetra.finechat.message.error

class IMError(message: String) : Throwable(message) {
}
