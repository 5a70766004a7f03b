/*
 * Retrofit endpoint that fetches device details for a login identifier.
 */
package com.quadara.ai.data.network

import retrofit2.http.GET
import retrofit2.http.Path

interface PCLoginApi {
    @GET("v1/pc/login/{ulid}/device")
    suspend fun getDevice(
        @Path("ulid") loginId: String
    ): PCLoginDeviceResponse
}
