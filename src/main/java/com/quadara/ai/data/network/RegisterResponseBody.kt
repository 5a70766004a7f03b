/*
 * Registration reply holding an id, an encryptedPassword string and an alg field.
 */
package com.quadara.ai.data.network

import com.google.gson.annotations.SerializedName

data class RegisterResponseBody(
    @SerializedName("id") val id: String,
    @SerializedName("encryptedPassword") val encryptedPassword: String,
    @SerializedName("alg") val alg: String
)
