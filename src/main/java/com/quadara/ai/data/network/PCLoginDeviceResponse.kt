/*
 * Gson model of the device lookup reply; publicKey and pcIP are declared non-null, while the model
 * and OS fields default to null.
 */
package com.quadara.ai.data.network

import com.google.gson.annotations.SerializedName

data class PCLoginDeviceResponse(
    @SerializedName("publicKey") val publicKey: String,
    @SerializedName("pcIP") val pcIP: String,
    @SerializedName("deviceModel") val deviceModel: String? = null,
    @SerializedName("os") val os: String? = null,
    @SerializedName("osVersion") val osVersion: String? = null,
)
