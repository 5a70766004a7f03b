/*
 * Gson model of the device description sent inside a registration request; each JSON name equals
 * its Kotlin property name.
 */
package com.quadara.ai.data.network

import com.google.gson.annotations.SerializedName

data class RegisterDevicePayload(
    @SerializedName("os") val os: String,
    @SerializedName("osVersion") val osVersion: String,
    @SerializedName("appVersion") val appVersion: String,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("networkType") val networkType: String,
    @SerializedName("deviceModel") val deviceModel: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("screenWidth") val screenWidth: String,
    @SerializedName("screenHeight") val screenHeight: String,
    @SerializedName("language") val language: String,
    @SerializedName("timezone") val timezone: String
)
