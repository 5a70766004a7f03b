/*
 * Wraps a HiveMQ MQTT 5 async client for the app. connectAndSubscribe builds a client that
 * authenticates through a ScramSha512EnhancedAuthMechanism, connects, subscribes the given topics
 * at QoS 0 and forwards every incoming publish to the caller's onMessage. The stream and
 * text-request helpers add user properties and all go through publish, which refuses to send
 * unless the last connect succeeded. connectAndSubscribe also saves its arguments and registers a
 * ConnectivityManager callback; when the network comes back after being unavailable,
 * handleNetworkRecovery replays those arguments on serviceScope. Only disconnect(clearConfig =
 * true) stops monitoring and forgets the saved arguments.
 */
package com.quadara.ai.domain.mqtt

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import android.util.Log
import com.quadara.ai.BuildConfig
import com.quadara.ai.data.config.AppConfig
import com.quadara.ai.data.config.MqttConfig
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscribe
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Singleton
class MQTT5ClientService @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Thrown by publish when there is no client, or when the last connect attempt did not succeed.
     */
    sealed class MQTT5Error(message: String) : RuntimeException(message) {
        class NotConnected : MQTT5Error("服务器未连接")
    }

    companion object {
        private const val TAG = "MQTT5Client"
    }

    /**
     * The SupervisorJob keeps a failed reconnect coroutine from cancelling the other coroutines in
     * this scope, such as the reconnect timeout job.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var client: Mqtt5AsyncClient? = null
    /**
     * The client is assigned before its connect completes, but this flag turns true only after the
     * connect future succeeds, so publish checks both.
     */
    private var connected: Boolean = false

    /**
     * These hold the arguments of the last connectAndSubscribe so that handleNetworkRecovery can
     * replay them; only disconnect with clearConfig set clears them.
     */
    private var pendingUsername: String? = null
    private var pendingPassword: String? = null
    private var pendingTopics: List<String>? = null
    private var pendingOnMessage: ((String, ByteArray) -> Unit)? = null
    private var pendingOnStateChange: ((Boolean) -> Unit)? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * pendingReconnect lets one recovery run at a time; reconnectVersion numbers the attempts so
     * the timeout job only releases the flag for its own attempt.
     */
    private val pendingReconnect = AtomicBoolean(false)
    private val reconnectVersion = AtomicLong(0L)

    /**
     * This is written from the ConnectivityManager callback thread and read through
     * isNetworkAvailable(); it stays true until monitoring first checks the active network.
     */
    @Volatile
    private var isNetworkAvailable: Boolean = true

    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    suspend fun connectAndSubscribe(
        username: String,
        password: String,
        topics: List<String>,
        onMessage: (String, ByteArray) -> Unit,
        onStateChange: (Boolean) -> Unit
    ) {
        // The trimmed values are the ones saved and used; blank input throws
        // IllegalArgumentException before any state changes.
        val u = username.trim()
        val p = password.trim()
        require(u.isNotEmpty()) { "missing username" }
        require(p.isNotEmpty()) { "missing password" }

        // The arguments are saved before connecting, so a failed connect can still be retried
        // later by network recovery.
        saveConnectionConfig(
            username = u,
            password = p,
            topics = topics,
            onMessage = onMessage,
            onStateChange = onStateChange
        )

        startNetworkMonitoring()

        val host = MqttConfig.getHost()
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The client identifier is the ANDROID_ID, or "unknown-device" when that is null or blank,
        // so every reconnect from one device reuses the same identifier.
        val clientId = (androidId ?: "").trim().ifEmpty { "unknown-device" }

        val enhancedAuth = ScramSha512EnhancedAuthMechanism(u, p)

        // The username goes both into simple auth and to the enhanced-auth mechanism; the password
        // is passed only to the mechanism.
        val c = MqttClient.builder()
            .useMqttVersion5()
            .identifier(clientId)
            .serverHost(host)
            .serverPort(BuildConfig.MQTT_PORT)
            .simpleAuth()
                .username(u)
            .applySimpleAuth()
            .enhancedAuth(enhancedAuth)
            .buildAsync()

        // The callback is registered before connect so that no publish is missed; a publish
        // without a payload reaches onMessage as an empty array instead of being dropped.
        c.publishes(MqttGlobalPublishFilter.ALL) { publish ->
            publish.payload.orElse(null)?.let { payload ->
                val bytes = byteBufferToBytes(payload)
                onMessage(publish.topic.toString(), bytes)
            } ?: run {
                onMessage(publish.topic.toString(), ByteArray(0))
            }
        }

        // The client is stored before connect so that disconnect can close it even while the
        // connect is pending or after it has failed.
        client = c
        try {
            await(c.connect())
            connected = true
            onStateChange(true)
        } catch (e: Throwable) {
            connected = false
            onStateChange(false)
            throw e
        }

        // An empty list connects without subscribing. For topics [a, b, c], a starts the builder
        // and the fold adds b and c, giving one SUBSCRIBE with three QoS 0 subscriptions.
        if (topics.isNotEmpty()) {
            val first = topics.first()
            val builder = Mqtt5Subscribe.builder()
                .addSubscription()
                .topicFilter(first)
                .qos(MqttQos.AT_MOST_ONCE)
                .applySubscription()

            val subscribe = topics.drop(1).fold(builder) { acc, topic ->
                acc.addSubscription()
                    .topicFilter(topic)
                    .qos(MqttQos.AT_MOST_ONCE)
                    .applySubscription()
            }

            await(c.subscribe(subscribe.build()))
        }
    }

    private fun byteBufferToBytes(buf: ByteBuffer): ByteArray {
        // slice reads from position to limit without moving the original buffer; for position 0
        // and limit 5, out holds 5 bytes.
        val b = buf.slice()
        val out = ByteArray(b.remaining())
        b.get(out)
        return out
    }

    /**
     * Sends at QoS 0 and suspends until the send future completes; user properties are attached
     * only when the map is non-empty.
     */
    suspend fun publish(topic: String, payload: ByteArray, userProps: Map<String, String> = emptyMap()) {
        val c = client ?: throw MQTT5Error.NotConnected()
        if (!connected) throw MQTT5Error.NotConnected()

        val builder = c.publishWith()
            .topic(topic)
            .qos(MqttQos.AT_MOST_ONCE)
            .payload(payload)

        if (userProps.isNotEmpty()) {
            val up = builder.userProperties()
            userProps.forEach { (k, v) -> up.add(k, v) }
            up.applyUserProperties()
        }

        await(builder.send())
    }

    /**
     * The start marker carries an empty payload and sequence 0.
     */
    suspend fun publishStreamStart(topic: String, streamId: String) {
        publishWithStreamProperties(topic = topic, payload = ByteArray(0), streamId = streamId, type = "start", sequence = 0)
    }

    suspend fun publishStreamAudio(topic: String, streamId: String, sequence: Int, audioData: ByteArray) {
        publishWithStreamProperties(topic = topic, payload = audioData, streamId = streamId, type = "audio", sequence = sequence)
    }

    /**
     * Both values are escaped before being placed into the hand-built JSON. env is always attached
     * here, unlike the stream publishes, which skip a blank env.
     */
    suspend fun publishOptimizeTextRequest(topic: String, requestId: String, text: String) {
        val requestIdSafe = escapeJson(requestId)
        val textSafe = escapeJson(text)
        val json = "{\"request_id\":\"$requestIdSafe\",\"text\":\"$textSafe\"}"
        val payload = json.toByteArray(Charsets.UTF_8)
        publish(topic = topic, payload = payload, userProps = mapOf("env" to AppConfig.getEnvironment()))
    }

    /**
     * Local state is reset in finally even if the client throws. With clearConfig false the saved
     * arguments and the network callback survive, which is what handleNetworkRecovery relies on.
     */
    fun disconnect(clearConfig: Boolean = true, reason: String? = null) {
        if (!reason.isNullOrBlank()) {
            log("Disconnect requested, reason=$reason, clearConfig=$clearConfig")
        } else {
            log("Disconnect requested, clearConfig=$clearConfig")
        }

        try {
            // The future returned by the client's disconnect is not awaited.
            client?.disconnect()
        } catch (_: Throwable) {
        } finally {
            client = null
            connected = false
            if (clearConfig) {
                stopNetworkMonitoring()
                clearConnectionConfig()
            }
        }
    }

    private suspend fun publishWithStreamProperties(
        topic: String,
        payload: ByteArray,
        streamId: String,
        type: String,
        sequence: Int
    ) {
        val env = AppConfig.getEnvironment()
        val userProps = mutableMapOf(
            "stream_id" to streamId,
            "type" to type,
            "sequence" to sequence.toString()
        )
        if (env.isNotBlank()) {
            userProps["env"] = env
        }
        publish(topic, payload, userProps)
    }

    private fun escapeJson(s: String): String {
        return s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace(Regex("[\u0000-\u001F]")) { "\\u%04x".format(it.value[0].code) }
    }

    /**
     * Failures of connect, subscribe or send resume the coroutine with that exception, so they are
     * thrown at the await call site.
     */
    private suspend fun <T> await(future: CompletableFuture<T>): T = suspendCoroutine { cont ->
        future.whenComplete { result, error ->
            if (error != null) {
                cont.resumeWithException(error)
            } else {
                cont.resume(result)
            }
        }
    }

    fun isNetworkAvailable(): Boolean {
        return isNetworkAvailable
    }

    /**
     * A second call is a no-op. With no active network, or one without the INTERNET capability,
     * availability starts as false.
     */
    private fun startNetworkMonitoring() {
        if (networkCallback != null) return
        log("Network monitoring started")

        val activeNetwork = connectivityManager.activeNetwork
        val caps = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        isNetworkAvailable = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val was = isNetworkAvailable
                isNetworkAvailable = true
                log("Network available, wasAvailable=$was")
                // Only a change from false to true starts a recovery; onAvailable for another
                // network while already online does nothing more.
                if (!was) {
                    log("Network became available, triggering reconnection")
                    handleNetworkRecovery()
                }
            }

            // Losing one network may not mean being offline: losing Wi-Fi while mobile data stays
            // active leaves the flag true.
            override fun onLost(network: Network) {
                val activeNow = connectivityManager.activeNetwork
                val capsNow = activeNow?.let { connectivityManager.getNetworkCapabilities(it) }
                val internetNow = capsNow?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                isNetworkAvailable = internetNow
                log("Network lost, isNetworkAvailable=$isNetworkAvailable")
            }

            // This path never calls handleNetworkRecovery; if it sets the flag to true, a later
            // onAvailable sees was=true and does not reconnect.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                val internet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                isNetworkAvailable = internet
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // The callback is stored before registering, so later start calls return early.
        networkCallback = callback
        connectivityManager.registerNetworkCallback(request, callback)
    }

    private fun stopNetworkMonitoring() {
        val cb = networkCallback
        if (cb != null) {
            try {
                connectivityManager.unregisterNetworkCallback(cb)
            } catch (_: Throwable) {
            }
        }
        // The callback is cleared even if unregistering threw, so the next connectAndSubscribe
        // registers a new one.
        networkCallback = null
        log("Network monitoring stopped")
    }

    private fun handleNetworkRecovery() {
        if (!pendingReconnect.compareAndSet(false, true)) {
            log("Reconnect already in progress, skipping")
            return
        }

        val u = pendingUsername
        val p = pendingPassword
        val t = pendingTopics
        val onMessage = pendingOnMessage
        val onStateChange = pendingOnStateChange
        // The saved arguments are gone after disconnect with clearConfig set; the flag is released
        // so that a later recovery can still run.
        if (u == null || p == null || t == null || onMessage == null || onStateChange == null) {
            pendingReconnect.set(false)
            log("Reconnect aborted: Missing connection config")
            return
        }

        val version = reconnectVersion.incrementAndGet()

        serviceScope.launch {
            try {
                // This drops the old client but keeps the saved arguments and the callback;
                // connectAndSubscribe then saves the same values again.
                disconnect(clearConfig = false)
                connectAndSubscribe(
                    username = u,
                    password = p,
                    topics = t,
                    onMessage = onMessage,
                    onStateChange = onStateChange
                )
                pendingReconnect.set(false)
                log("Reconnected after network recovery")
            } catch (e: Throwable) {
                pendingReconnect.set(false)
                log("Reconnection failed after network recovery: ${e.message}")
            }
        }

        // Releases the pending flag if this attempt is still unfinished after 10 seconds.
        serviceScope.launch {
            delay(10_000)
            // For example, attempt 1 stalls, so after 10 s the flag is still set and the version
            // is still 1, and the flag is reset. If attempt 1 had already finished and attempt 2
            // had started, the version would be 2 and this timer would leave the flag alone.
            if (pendingReconnect.get() && reconnectVersion.get() == version) {
                pendingReconnect.set(false)
                log("Reconnect timeout, reset pending state")
            }
        }
    }

    private fun saveConnectionConfig(
        username: String,
        password: String,
        topics: List<String>,
        onMessage: (String, ByteArray) -> Unit,
        onStateChange: (Boolean) -> Unit
    ) {
        pendingUsername = username
        pendingPassword = password
        pendingTopics = topics
        pendingOnMessage = onMessage
        pendingOnStateChange = onStateChange
    }

    private fun clearConnectionConfig() {
        pendingUsername = null
        pendingPassword = null
        pendingTopics = null
        pendingOnMessage = null
        pendingOnStateChange = null
    }

    /**
     * Messages are written only when AppConfig.isDebug() returns true.
     */
    private fun log(message: String) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, message)
        }
    }
}
