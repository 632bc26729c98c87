/*
 * Receives the text of each MQTT message together with its topic.
 */
package com.jalbetra.finechat.rtc.mqtt

interface MQTTMessageListener {

    fun onMessage(msg: String, topic: String)

}
