/*
 * Retrofit call that posts the registration body and sends the client public key in the
 * X-Client-Public-Key header.
 */
package com.quadara.ai.data.network

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface RegisterApi {
    @POST("v1/register")
    suspend fun register(
        @Header("X-Client-Public-Key") clientPublicKeyBase64Der: String,
        @Body body: RegisterRequestBody
    ): RegisterResponseBody
}
