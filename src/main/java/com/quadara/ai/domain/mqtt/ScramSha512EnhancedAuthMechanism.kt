/*
 * Plugs a SCRAMClient into the HiveMQ MQTT 5 enhanced-auth callbacks, which feed the exchange's
 * messages to it and back. The one SCRAMClient holds the exchange across calls. onAuth must
 * produce client-first before onContinue processes server-first, and onAuthSuccess or the SUCCESS
 * branch checks server-final last. Errors in onContinue are returned as failed futures.
 * onAuthSuccess does not catch an exception from verifyServerFinal. The re-authentication hooks
 * send nothing and accept whatever the server answers.
 */
package com.quadara.ai.domain.mqtt

import com.quadara.ai.data.crypto.SCRAMClient
import com.hivemq.client.mqtt.datatypes.MqttUtf8String
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientConfig
import com.hivemq.client.mqtt.mqtt5.auth.Mqtt5EnhancedAuthMechanism
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5Auth
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5AuthBuilder
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5AuthReasonCode
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5EnhancedAuthBuilder
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5Disconnect
import java.util.concurrent.CompletableFuture

/**
 * SCRAM-SHA-512 enhanced auth mechanism.
 *
 * - Method: SCRAM-SHA-512
 * - Flow:
 *   1) CONNECT: send client-first as AUTH_DATA
 *   2) Server responds with AUTH: reason code CONTINUE_AUTHENTICATION + server-first
 *   3) Client responds with AUTH: client-final
 *   4) Server-final is verified from the CONNACK (or on SUCCESS); a CONNACK without it is refused
 */
internal class ScramSha512EnhancedAuthMechanism(
    username: String,
    password: String,
) : Mqtt5EnhancedAuthMechanism {
    /**
     * Shared by onAuth, onContinue and onAuthSuccess, which use it in that order during one
     * connect.
     */
    private val scram = SCRAMClient(username, password)

    /**
     * Sent in CONNECT. MQTT 5 requires every AUTH packet in the exchange to carry this same method
     * string.
     */
    override fun getMethod(): MqttUtf8String = MqttUtf8String.of("SCRAM-SHA-512")

    override fun onAuth(
        clientConfig: Mqtt5ClientConfig,
        connect: Mqtt5Connect,
        auth: Mqtt5EnhancedAuthBuilder,
    ): CompletableFuture<Void> {
        // Client-first travels as UTF-8 authentication data inside CONNECT. The future is already
        // complete because nothing here is asynchronous.
        auth.data(scram.clientFirstMessage().toByteArray(Charsets.UTF_8))
        return CompletableFuture.completedFuture(null)
    }

    override fun onContinue(
        clientConfig: Mqtt5ClientConfig,
        auth: Mqtt5Auth,
        authBuilder: Mqtt5AuthBuilder,
    ): CompletableFuture<Boolean> {
        // AUTH packets without data become an empty string, so the reason-code branch below still
        // runs and SCRAMClient sees "" instead of null.
        val dataString = auth.data.orElse(null)?.let { buffer ->
            val bytes = ByteArray(buffer.remaining())
            // slice() reads from the buffer's current position with its own position, so the
            // original buffer is left unconsumed.
            buffer.slice().get(bytes)
            String(bytes, Charsets.UTF_8)
        } ?: ""

        return try {
            when (auth.reasonCode) {
                Mqtt5AuthReasonCode.CONTINUE_AUTHENTICATION -> {
                    // Client-final is derived from server-first and goes back in the next AUTH
                    // packet. Completing with true asks the client to send it.
                    val clientFinal = scram.processServerFirst(dataString)
                    authBuilder.data(clientFinal.toByteArray(Charsets.UTF_8))
                    CompletableFuture.completedFuture(true)
                }

                Mqtt5AuthReasonCode.SUCCESS -> {
                    // A blank payload skips verification here; onAuthSuccess refuses a CONNACK
                    // without server-final.
                    if (dataString.isNotBlank()) {
                        scram.verifyServerFinal(dataString)
                    }
                    // Completes with false after the optional check, as does any other reason
                    // code.
                    CompletableFuture.completedFuture(false)
                }

                else -> CompletableFuture.completedFuture(false)
            }
        } catch (t: Throwable) {
            // Parse or verification failures from SCRAMClient are passed back as an exceptionally
            // completed future instead of being thrown to the caller.
            val f = CompletableFuture<Boolean>()
            f.completeExceptionally(t)
            f
        }
    }

    override fun onAuthSuccess(
        clientConfig: Mqtt5ClientConfig,
        connAck: Mqtt5ConnAck,
    ): CompletableFuture<Boolean> {
        val auth = connAck.enhancedAuth.orElse(null)
        // Extracted the same way as in onContinue. It stays null when the CONNACK has no
        // enhanced-auth data.
        val serverFinal = auth?.data?.orElse(null)?.let { buffer ->
            val bytes = ByteArray(buffer.remaining())
            buffer.slice().get(bytes)
            String(bytes, Charsets.UTF_8)
        }
        // Server-final comes on the CONNACK; without it the server has not proven that it knows
        // the password, and the connection is refused.
        if (serverFinal.isNullOrBlank()) {
            return CompletableFuture.completedFuture(false)
        }
        // On success, true accepts the connection. An exception thrown here is not caught inside
        // this method.
        scram.verifyServerFinal(serverFinal)
        return CompletableFuture.completedFuture(true)
    }

    override fun onAuthError(clientConfig: Mqtt5ClientConfig, cause: Throwable) {
        // no-op
    }

    override fun onAuthRejected(clientConfig: Mqtt5ClientConfig, connAck: Mqtt5ConnAck) {
        // no-op
    }

    override fun onReAuth(clientConfig: Mqtt5ClientConfig, auth: Mqtt5AuthBuilder): CompletableFuture<Void> {
        // Re-authentication sends no data
        return CompletableFuture.completedFuture(null)
    }

    override fun onReAuthSuccess(clientConfig: Mqtt5ClientConfig, auth: Mqtt5Auth): CompletableFuture<Boolean> {
        return CompletableFuture.completedFuture(true)
    }

    override fun onReAuthError(clientConfig: Mqtt5ClientConfig, cause: Throwable) {
        // no-op
    }

    override fun onReAuthRejected(clientConfig: Mqtt5ClientConfig, disconnect: Mqtt5Disconnect) {
        // no-op
    }

    /**
     * Time limit for the auth exchange, counted in seconds by the client library.
     */
    override fun getTimeout(): Int = 8
}
