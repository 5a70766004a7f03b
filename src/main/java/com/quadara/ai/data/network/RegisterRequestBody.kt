/*
 * Registration JSON that pairs an id with the device payload.
 */
package com.quadara.ai.data.network

import com.google.gson.annotations.SerializedName

data class RegisterRequestBody(
    @SerializedName("id") val id: String,
    @SerializedName("device") val device: RegisterDevicePayload
)
