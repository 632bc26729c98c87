/*
 * A single shared object fetches an LMQ token and opens a Paho MQTT connection to the token's host
 * on port 1883. It authenticates by publishing the token to $SYS/uploadToken, then lets callers
 * send messages once that succeeds. init fetches the token on the main thread and passes it to
 * initMQTT, which builds the client once, installs callbacks and calls connect; a successful
 * connect or an automatic reconnect calls auth. auth's success sets isAuth under lock, wakes
 * waiting publishers and subscribes to the peer topic. The publish methods queue tasks on one
 * executor thread that block until isAuth is true. Token expiry or invalid notices re-run init
 * through refreshToken, and logout resets all state.
 */
package com.jalbetra.finechat.rtc.mqtt

import android.util.Log
import com.dorritra.framework.extension.TAG
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.utils.Utils
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.network.exception.ErrorResponseException
import com.jalbetra.finechat.base.network.subscriber.BaseObserver
import com.jalbetra.finechat.message.model.LMQToken
import com.jalbetra.finechat.rtc.interfaces.MQTTMessageListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

class MQTTControl {
    /**
     * Set only when the token upload is acknowledged and cleared only by logout; publish tasks
     * wait on lock until it is true.
     */
    private var isAuth = false

    /**
     * Stops overlapping token uploads: auth sets it, and upload success, failure or an
     * MqttException clears it.
     */
    private var isLoadAuth = false

    /**
     * refreshToken moves this from REFRESH_IDLE to REFRESHING; a new token moves it to REFRESHED
     * and an error returns it to idle. auth does nothing while it is REFRESHING.
     */
    private var refreshState = REFRESH_IDLE

    companion object {
        const val REFRESH_IDLE = 0

        const val REFRESHING = 1

        const val REFRESHED = 2

        @Volatile
        private var cachedControl: MQTTControl? = null

        /**
         * Double-checked locking: the volatile field is read once, and an instance is built only
         * if it is still null under the companion's monitor, so concurrent first callers get the
         * same object.
         */
        fun getInstance(): MQTTControl {
            var tempInstance = cachedControl
            if (tempInstance == null) {
                synchronized(this) {
                    tempInstance = cachedControl
                    if (tempInstance == null) {
                        val instance = buildControl()
                        cachedControl = instance
                        tempInstance = instance
                    }
                }
            }
            return tempInstance!!
        }

        private fun buildControl(): MQTTControl {
            return MQTTControl()
        }
    }

    /**
     * Does nothing when the account yields no token source. Each call subscribes again, so
     * repeated calls from publish can start several fetches.
     */
    fun init() {
        if (FCAccount.mInstance.lmqToken() != null) {
            FCAccount.mInstance.lmqToken()!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<LMQToken?>() {
                    override fun onNext(t: LMQToken?) {
                        super.onNext(t)
                        lmqToken = t
                        // Leaving REFRESHING before initMQTT is what lets auth run for the new
                        // token, since auth returns early in that state.
                        if (refreshState == REFRESHING) {
                            refreshState = REFRESHED
                        }
                        initMQTT(t!!)
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        // Going back to idle after a failed fetch lets a later expiry notice start
                        // another refresh.
                        if (refreshState == REFRESHING) {
                            refreshState = REFRESH_IDLE
                        }
                        if (t is ErrorResponseException) {
                            LogUtils.e("MQTT初始化发生异常:msg=${t.msg},code=${t.code}")
                        }
                    }
                })
        }
    }

    fun logout() {
        try {
            // An MqttException from either call skips the state resets below, because they share
            // the try block.
            mqttAndroidClient?.disconnect()
            mqttAndroidClient?.unregisterResources()
            mqttAndroidClient = null

            lmqToken = null
            isAuth = false
            isLoadAuth = false
            refreshState = REFRESH_IDLE
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * One options object is reused; connect overwrites its fields on every call.
     */
    private val connOpts by lazy { MqttConnectOptions() }

    /**
     * 使用单线程池即可
     */
    private val executor by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Built once by initMQTT and kept until logout, so a refreshed token reuses the first client
     * id and URI.
     */
    private var mqttAndroidClient: MqttAndroidClient? = null

    /**
     * Monitor shared by auth's success callback and the publish tasks; wait and notifyAll both
     * need it held.
     */
    private val lock by lazy { java.lang.Object() }

    private var lmqToken: LMQToken? = null

    /**
     * A HashSet, so adding the same listener twice has no effect.
     */
    private val messageListeners by lazy { hashSetOf<MQTTMessageListener>() }

    fun addMessageListener(mqttMessageListener: MQTTMessageListener) {
        messageListeners.add(mqttMessageListener)
    }

    fun removeMessageListener(mqttMessageListener: MQTTMessageListener) {
        messageListeners.remove(mqttMessageListener)
    }

    /**
     * 刷新token
     */
    private fun refreshToken() {
        // A second expiry notice that arrives while a fetch is pending is ignored.
        if (refreshState == REFRESHING) {
            return
        }
        refreshState = REFRESHING
        Log.i(TAG(), "refreshToken")
        init()
    }

    private fun initMQTT(lmqToken: LMQToken) {
        if (mqttAndroidClient == null) {
            mqttAndroidClient =
                MqttAndroidClient(Utils.getApp(),
                    "tcp://" + lmqToken.host + ":" + "1883",
                    lmqToken.client,
                    MemoryPersistence())
            mqttAndroidClient?.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String) {
                    // Only reconnects authenticate from here; the first connection authenticates
                    // from connect's success listener.
                    if (reconnect) {
                        this@MQTTControl.lmqToken?.let { auth(it.token) }
                        LogUtils.i("重新连接到: $serverURI")
                    } else {
                        LogUtils.i("连接到: $serverURI")
                    }

                }

                override fun connectionLost(throwable: Throwable?) {
                    LogUtils.e("连接丢失 ${throwable?.message}")
                }

                @Throws(java.lang.Exception::class)
                override fun messageArrived(topic: String, mqttMessage: MqttMessage) {
                    val message = String(mqttMessage.payload)
                    // The two $SYS notice topics are handled internally and never reach listeners.
                    // Other payloads are decoded as UTF-8 and passed to every listener.
                    if (topic == "\$SYS/tokenExpireNotice" || topic == "\$SYS/tokenInvalidNotice") {
                        refreshToken()
                    } else {
                        for (listener in messageListeners) {
                            listener.onMessage(message, topic)
                        }
                    }
                }

                override fun deliveryComplete(iMqttDeliveryToken: IMqttDeliveryToken) {}
            })
        }
        // Runs for both a new and a reused client, so a refreshed token goes through connect
        // again.
        connect(lmqToken)
    }

    /**
     * 订阅主题
     */
    private fun subscribeToTopic(topic: String) {
        try {
            // Subscribes with QoS 1; the outcome is only logged.
            mqttAndroidClient?.subscribe(topic, 1, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    LogUtils.i("订阅成功")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtils.i("订阅失败:")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    private fun connect(lmqToken: LMQToken) {
        // MQTT的连接设置
        connOpts.isCleanSession = false
        // 设置自动重连
        connOpts.isAutomaticReconnect = true
        // Overrides the URI given at construction. Version 4 selects MQTT 3.1.1, and maxInflight
        // caps unacknowledged outgoing messages at 10.
        connOpts.serverURIs = arrayOf("tcp://" + lmqToken.host + ":" + "1883")
        connOpts.mqttVersion = 4
        connOpts.maxInflight = 10
        try {
            // An already connected client skips connecting and goes straight to auth, which is the
            // path a token refresh takes.
            if (mqttAndroidClient != null && !mqttAndroidClient!!.isConnected) {
                mqttAndroidClient?.connect(connOpts, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        if (asyncActionToken != null) {
                            // Authenticates only when the token reports completion; otherwise any
                            // exception it carries is logged.
                            if (asyncActionToken.isComplete) {
                                auth(lmqToken.token)
                            } else if (asyncActionToken.exception != null) {
                                LogUtils.i("MQTT请求完成时: 错误码=${asyncActionToken.exception.reasonCode},错误消息:${asyncActionToken.exception.message}")
                            }
                        }
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        LogUtils.i("连接该地址失败: ${lmqToken.host},发生一个:$exception 错误")
                    }
                })
            } else if (mqttAndroidClient != null) {
                auth(lmqToken.token)
            }
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * 验证身份
     */
    private fun auth(token: String) {
        // The upload is skipped during a refresh, when no token is stored, or while another upload
        // is pending.
        if (refreshState == REFRESHING) {
            return
        }
        if (lmqToken == null) {
            return
        }
        if (isLoadAuth) {
            return
        }
        isLoadAuth = true
        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("type", "RW")
        val jsonMsg = jsonObject.toString()
        val payload = jsonMsg.toByteArray()
        val message = MqttMessage(payload)
        message.qos = 1
        try {
            // Publishes the JSON {"token":…, "type":"RW"} with QoS 1.
            mqttAndroidClient?.publish("\$SYS/uploadToken",
                message,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        // isAuth is set and notifyAll called under lock, so tasks blocked in
                        // lock.wait recheck isAuth. The subscription topic is topic + "/p2p/" +
                        // client, e.g. t and c give t/p2p/c.
                        synchronized(lock) {
                            if (lmqToken != null) {
                                isAuth = true
                                try {
                                    lock.notifyAll()
                                } catch (e: IllegalMonitorStateException) {
                                    e.printStackTrace()
                                    LogUtils.e("MQTT连接时发生错误:$e")
                                }
                                subscribeToTopic(lmqToken!!.topic + "/p2p/" + lmqToken!!.client)
                            }
                        }
                        isLoadAuth = false
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        isLoadAuth = false
                        LogUtils.e("身份验证失败:${asyncActionToken?.exception?.message}")
                    }
                })
        } catch (e: MqttException) {
            e.printStackTrace()
            isLoadAuth = false
        }
    }

    /**
     * queue发送上行
     */
    fun publish(msg: JSONObject) {
        // Sends to the token's serverTopic, not a caller-chosen topic.
        publish(msg.toString())
    }

    fun publish(msg: JSONObject, topic: String) {
        publish(msg.toString(), topic)
    }

    fun publish(msg: String, topic: String) {
        // Until authenticated, each publish starts the connection and authentication again, so
        // messages that wait after a failed attempt are sent once one succeeds.
        if (lmqToken == null || !isAuth) {
            init()
        }
        // lock.wait releases the monitor so auth's callback can take it and notify. The while loop
        // rechecks isAuth after every wakeup.
        executor.execute(Runnable {
            synchronized(lock) {
                while (!isAuth) {
                    lock.wait()
                }
                // Publishes with QoS 1 to the caller's topic; exceptions from publish are not
                // caught here.
                val payload = msg.toByteArray()
                val message = MqttMessage(payload)
                message.qos = 1
                mqttAndroidClient?.publish(topic, message)
            }
        })
    }

    /**
     * Same queueing and waiting as the topic overload, but the destination comes from lmqToken at
     * send time.
     */
    fun publish(msg: String) {
        LogUtils.i("start to publish msg:$msg")
        if (lmqToken == null || !isAuth) {
            LogUtils.w("lmqToken is null or not authenticated, should init")
            init()
        }
        executor.execute(Runnable {
            synchronized(lock) {
                // The only executor thread blocks here, so every later queued message waits behind
                // this one.
                while (!isAuth) {
                    LogUtils.w("mqtt not auth, wait to auth")
                    lock.wait()
                }
                val payload = msg.toByteArray()
                val message = MqttMessage(payload)
                message.qos = 1

                LogUtils.i("mqttAndroidClient start to publish msg:$msg serverTopic:${lmqToken?.serverTopic} ")
                // The message is dropped without sending if the token was cleared while waiting or
                // its serverTopic is empty.
                if (lmqToken != null && lmqToken!!.serverTopic.isNotEmpty()) {
                    try {
                        val deliveryToken =
                            mqttAndroidClient?.publish(lmqToken!!.serverTopic, message)
                        LogUtils.i("mqttAndroidClient complete  publish msg:$msg deliveryToken:$deliveryToken ")
                    } catch (e: NullPointerException) {
                        LogUtils.e(e)
                    }
                }
            }
        })
    }
}
