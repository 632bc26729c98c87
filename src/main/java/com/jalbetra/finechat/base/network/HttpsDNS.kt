/*
 * Resolves every hostname through one address string from HttpsDNSHelper. If that string is null
 * or empty, it falls back to system DNS for the requested hostname.
 */
package com.jalbetra.finechat.base.network

import com.dorritra.framework.dns.HttpsDNSHelper

import java.net.InetAddress

import okhttp3.Dns

class HttpsDNS : Dns {
    override fun lookup(hostname: String): MutableList<InetAddress> {
        val addressByHost = HttpsDNSHelper.instance.aSynchronousRequest()
        return when {
            // When the helper returns an address, the result does not depend on hostname.
            addressByHost == null || addressByHost.isEmpty() -> Dns.SYSTEM.lookup(hostname)
                .toMutableList()
            else -> InetAddress.getAllByName(addressByHost).toMutableList()

        }
    }
}
