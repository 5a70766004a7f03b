/*
 * Registers through RegisterApi: the Base64 DER public key goes separately, and the user id and
 * device go in the body.
 */
package com.quadara.ai.data.network

import javax.inject.Inject

class RegisterService @Inject constructor(
    private val api: RegisterApi
) {
    suspend fun register(publicKeyB64Der: String, userId: String, device: RegisterDevicePayload): RegisterResponseBody =
        api.register(publicKeyB64Der, RegisterRequestBody(id = userId, device = device))
}
