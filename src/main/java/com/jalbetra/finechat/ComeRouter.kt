/*
 * Builds deep-link strings by putting a path and an ampersand-joined query after a fixed scheme
 * prefix.
 */
package com.jalbetra.finechat

import kotlin.collections.mapOf

object ComeRouter {

    const val ROUTER_PREFIX = "jalbetra://jalbetra" + ""

    //聊天页
    const val CHAT_DETAIL = "/user/chat"


    /**
     * 获取跳转连接
     */
    fun getRouterUrl(path: String, map: Map<String, String>): String {
        val sb = StringBuilder()
        for (item in map) {
            sb.append(item.key + "=" + item.value).append("&")
        }
        // Drops the trailing ampersand; an empty map still leaves a URL that ends in '?'.
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
        }
        return "${ROUTER_PREFIX}${path}?$sb"
    }

    /**
     * 聊天页
     */
    fun getChatDetail(uid: String):String{
        return getRouterUrl(CHAT_DETAIL, mapOf("uid" to uid))
    }


}
