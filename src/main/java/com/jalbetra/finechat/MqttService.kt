/*
 * Keeps a lateinit Paho MqttAndroidClient that must be assigned before first access.
 */
package com.jalbetra.finechat

import org.eclipse.paho.android.service.MqttAndroidClient

class MqttService {

    private lateinit var mqttAndroidClient: MqttAndroidClient
}
