/*
 * Error type for PC device lookups. Its message shows the HTTP code and body, with unknown for a
 * blank body.
 */
package com.quadara.ai.domain.pclogin

sealed class PCLoginServiceError(message: String) : RuntimeException(message) {
    data class HttpError(
        val code: Int,
        val body: String,
    ) : PCLoginServiceError("获取 PC 设备信息失败（HTTP $code）：${body.ifBlank { "unknown" }}")
}
