/*
 * Fetches PC device info for a login id. HTTP failures are rethrown as
 * PCLoginServiceError.HttpError.
 */
package com.quadara.ai.domain.pclogin

import com.quadara.ai.data.network.PCLoginApi
import com.quadara.ai.data.network.PCLoginDeviceResponse
import javax.inject.Inject
import retrofit2.HttpException

class PCLoginService @Inject constructor(
    private val api: PCLoginApi,
) {
    suspend fun getDevice(loginId: String): PCLoginDeviceResponse {
        return try {
            api.getDevice(loginId)
        } catch (e: HttpException) {
            // The exception message is used when the error body is missing or blank.
            throw PCLoginServiceError.HttpError(
                code = e.code(),
                body = e.response()?.errorBody()?.string().orEmpty().ifBlank { e.message() },
            )
        }
    }
}
