/*
 * Lets a caller redirect network services to another base URI.
 */
package com.jalbetra.finechat.base.network

interface SwitchSurrounding {
    fun setBaseUri(uri: String)
}
