/*
 * Builds per-user request and response topic strings from each service's raw value, e.g. SAUC with
 * user u1 gives doubao/sauc/u1/req.
 */
package com.quadara.ai.domain.model

enum class TranscriptionService(val raw: String) {
    SAUC("sauc"),
    OPTIMIZE("optimize");

    fun requestTopic(userId: String): String = "doubao/$raw/$userId/req"
    fun responseTopic(userId: String): String = "doubao/$raw/$userId/res"
}
