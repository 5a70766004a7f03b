package com.quadara.ai.data.config

import com.quadara.ai.BuildConfig

object MqttConfig {
    /**
     * The "apal.mqtt.host" setting (a system property) points the app at another broker.
     */
    fun getHost(): String = System.getProperty("apal.mqtt.host") ?: BuildConfig.MQTT_HOST
}
