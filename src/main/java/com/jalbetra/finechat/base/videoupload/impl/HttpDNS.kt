/*
 * Resolves hostnames for OkHttp. It first asks TXUGCPublishOptCenter for IP strings, and falls
 * back to system DNS when that returns null or an empty list.
 */
package com.jalbetra.finechat.base.videoupload.impl

import java.net.InetAddress
import okhttp3.Dns

class HttpDNS : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        TXUGCPublishOptCenter.INSTANCE.query(hostname)
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    val ips = arrayListOf<InetAddress>()
                    // Each entry is resolved separately and may add more than one address.
                    it.forEach { ip ->
                        ips.addAll(InetAddress.getAllByName(ip).toList())
                    }
                    return ips
                }
        return Dns.SYSTEM.lookup(hostname)
    }
}
