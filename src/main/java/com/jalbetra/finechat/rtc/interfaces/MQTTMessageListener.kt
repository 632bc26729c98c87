/*
 * Single-method listener for an MQTT payload and its topic.
 */
package com.jalbetra.finechat.rtc.interfaces

fun interface MQTTMessageListener {
    fun onMessage(msg: String, topic: String)
}
