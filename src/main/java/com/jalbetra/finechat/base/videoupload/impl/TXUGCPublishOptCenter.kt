package com.jalbetra.finechat.base.videoupload.impl

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the addresses of the upload hosts, resolved once per process, so repeated uploads skip
 * the lookup (HttpDNS asks here first).
 */
class TXUGCPublishOptCenter {

    private val hosts = ConcurrentHashMap<String, List<String>>()

    fun query(host: String): List<String>? =
            hosts.getOrPut(host) { InetAddress.getAllByName(host).mapNotNull { it.hostAddress } }

    companion object {
        val INSTANCE = TXUGCPublishOptCenter()
    }
}
