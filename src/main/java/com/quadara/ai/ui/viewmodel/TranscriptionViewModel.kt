/*
 * Runs the live transcription screen: it records audio, streams it over MQTT for speech
 * recognition, and merges the returned drafts and final results into one transcript. The same
 * connection carries AI text optimization and the confirmation for a scanned PC login.
 * ensureReadyAndSubscribed serializes connects and disconnects under mqttLock and is called before
 * every network action. Every response arrives through handleIncomingMessage, which routes it by
 * topic, request id or stream id. Recording always flows start, then stream segments, then end
 * segments, then wait for the final result; the flows and fields below share that stream state.
 */
package com.quadara.ai.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadara.ai.data.crypto.RSAKeyStore
import com.quadara.ai.data.crypto.RsaOaepSha256
import com.quadara.ai.data.crypto.ULID
import com.quadara.ai.data.network.PCLoginDeviceResponse
import com.quadara.ai.domain.audio.AudioRecorderService
import com.quadara.ai.domain.model.TranscriptionService
import com.quadara.ai.domain.mqtt.MQTT5ClientService
import com.quadara.ai.domain.pclogin.PCLoginService
import com.quadara.ai.domain.session.UserSession
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 实时转写 ViewModel
 */
@HiltViewModel
class TranscriptionViewModel @Inject constructor(
    private val userSession: UserSession,
    internal val mqtt: MQTT5ClientService,
    private val audio: AudioRecorderService,
    private val pcLoginService: PCLoginService,
    private val rsaKeyStore: RSAKeyStore
) : ViewModel() {

    /**
     * Pairs a scanned login id with the device record fetched for it; confirmPCLogin encrypts with
     * its device.publicKey and publishes to a topic built from its loginId.
     */
    data class PCLoginSession(
        val loginId: String,
        val device: PCLoginDeviceResponse
    )

    /**
     * During streaming this holds committedSnapshot plus the latest draft, so the UI sees
     * recognition progress in place.
     */
    private val _transcriptText = MutableStateFlow("")
    val transcriptText: StateFlow<String> = _transcriptText.asStateFlow()

    /**
     * Latest intermediate result of the active stream. If the stream fails, or no final arrives in
     * time, this draft is appended to the transcript so it is not lost.
     */
    private val _streamingIntermediateText = MutableStateFlow("")

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isMQTTConnected = MutableStateFlow(false)
    val isMQTTConnected: StateFlow<Boolean> = _isMQTTConnected.asStateFlow()

    internal val _recordingLevel = MutableStateFlow(0.0)
    val recordingLevel: StateFlow<Double> = _recordingLevel.asStateFlow()

    private val _isStreamingRecognition = MutableStateFlow(false)
    val isStreamingRecognition: StateFlow<Boolean> = _isStreamingRecognition.asStateFlow()

    private val _isOptimizingText = MutableStateFlow(false)
    val isOptimizingText: StateFlow<Boolean> = _isOptimizingText.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    private val _pcLoginSession = MutableStateFlow<PCLoginSession?>(null)
    val pcLoginSession: StateFlow<PCLoginSession?> = _pcLoginSession.asStateFlow()

    /**
     * subscribedUserId is empty whenever no subscription is active; optimize and stream topics are
     * built from it.
     */
    private val mqttLock = Mutex()
    private var subscribedUserId: String = ""

    /**
     * ULID of the active stream, or empty when none; incoming stream messages carrying any other
     * stream_id are dropped.
     */
    internal var currentStreamId: String = ""
    private var streamingFinalReceived: Boolean = false
    /**
     * Optimize requests awaiting a reply, keyed by request id; handleIncomingMessage removes an
     * entry when it completes it.
     */
    private val pendingOptimize = ConcurrentHashMap<String, CompletableDeferred<String>>()

    /**
     * Transcript as it stood before the current draft. Each intermediate result is joined to this,
     * not to transcriptText, so a new draft replaces the old one instead of stacking.
     */
    private var committedSnapshot: String = ""
    private var waitFinalJob: Job? = null
    private var audioSenderJob: Job? = null
    private var audioSegmentChannel: Channel<Pair<Int, ByteArray>>? = null

    /**
     * The held-back latest audio segment. The stop paths read it only after joining the sender job
     * and send it either as a normal segment or as the negative-numbered end segment.
     */
    internal var pendingSegment: Pair<Int, ByteArray>? = null

    /**
     * Mirrors the recorder's input level into recordingLevel, and turns the recorder's silence
     * auto-stop callback into a coroutine on viewModelScope.
     */
    init {
        viewModelScope.launch {
            audio.inputLevel.collectLatest { updateRecordingLevel(it) }
        }
        audio.onAutoStopForSilence = { stopResult ->
            viewModelScope.launch {
                stopForSilence(stopResult)
            }
        }
    }

    fun consumeAlert() {
        _alertMessage.value = null
    }

    /**
     * After trimming, only a 26-character ULID-shaped code starts a device lookup; anything else
     * is ignored without an alert.
     */
    fun onScannedQr(code: String) {
        val v = code.trim()
        if (v.isBlank()) return
        if (!isPossibleUlid(v)) return // 仅处理登录 ULID
        viewModelScope.launch { fetchPCLoginDevice(v) }
    }

    fun dismissPCLoginSession() {
        _pcLoginSession.value = null
    }

    /**
     * Does nothing without a pending session. The session is cleared only after publish returns,
     * so on any failure it stays open and an alert is shown.
     */
    fun confirmPCLogin() {
        val session = _pcLoginSession.value ?: return
        viewModelScope.launch {
            try {
                val creds = userSession.ensureCredentials()
                ensureReadyAndSubscribed()
                if (!_isMQTTConnected.value) throw IllegalStateException("MQTT 未连接")

                // The MQTT password is encrypted with the device's RSA public key (OAEP SHA-256)
                // and sent as Base64.
                val encrypted = encryptPasswordWithPublicKey(
                    password = creds.mqttPassword,
                    publicKeyBase64Der = session.device.publicKey
                )

                val data = JSONObject().apply {
                    put("userId", creds.userId)
                    put("encryptedPassword", encrypted)
                }
                val payload = data.toString()
                val topic = "pc/login/${session.loginId}/confirm"
                mqtt.publish(topic, payload.toByteArray(Charsets.UTF_8))
                _pcLoginSession.value = null
            } catch (e: Throwable) {
                _alertMessage.value = e.message ?: "PC 登录失败"
            }
        }
    }

    private suspend fun fetchPCLoginDevice(loginId: String) {
        try {
            val device = pcLoginService.getDevice(loginId)
            _pcLoginSession.value = PCLoginSession(loginId = loginId, device = device)
        } catch (e: Throwable) {
            _alertMessage.value = e.message ?: "获取设备信息失败"
        }
    }

    /**
     * Example: "01ARZ3NDEKTSV4RRFFQ69G5FAV" passes, lowercase input passes after uppercase(), and
     * any string containing I, L, O or U fails because those letters are not in the set.
     */
    private fun isPossibleUlid(value: String): Boolean {
        // 最小校验：26 位 + Crockford Base32 字符集（忽略大小写）
        if (value.length != 26) return false
        val allowed = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toSet()
        return value.uppercase().all { it in allowed }
    }

    private fun encryptPasswordWithPublicKey(password: String, publicKeyBase64Der: String): String {
        val pub = rsaKeyStore.parsePublicKeyFromBase64Der(publicKeyBase64Der)
        return RsaOaepSha256.encryptUtf8ToBase64(password, pub)
    }

    fun clearTranscript() {
        _transcriptText.value = ""
        committedSnapshot = ""
        _streamingIntermediateText.value = ""
    }

    /**
     * Refused while streaming or optimizing, because both overwrite transcriptText and
     * committedSnapshot when their results arrive.
     */
    fun setTranscriptTextManually(text: String) {
        if (_isStreamingRecognition.value || _isOptimizingText.value) return
        _transcriptText.value = text
        committedSnapshot = text
        _streamingIntermediateText.value = ""
    }

    /**
     * Sends the trimmed transcript for AI rewriting and replaces the whole transcript with the
     * reply. Requests are refused while another is running or when the text is blank.
     */
    fun optimizeTranscript() {
        viewModelScope.launch {
            if (_isOptimizingText.value) return@launch

            val current = _transcriptText.value.trim()
            if (current.isBlank()) return@launch

            // Set before the connection check suspends, so a second tap in that window is refused.
            _isOptimizingText.value = true
            ensureReadyAndSubscribed()
            // Both checks are needed because the request topic is built from subscribedUserId,
            // which stays empty if connecting failed.
            if (!_isMQTTConnected.value || subscribedUserId.isBlank()) {
                _alertMessage.value = "AI 优化不可用：请先连接服务器"
                _isOptimizingText.value = false
                return@launch
            }

            try {
                val requestId = ULID.generate()
                val topic = TranscriptionService.OPTIMIZE.requestTopic(subscribedUserId)
                val deferred = CompletableDeferred<String>()
                // The deferred is registered before publishing, so a reply that arrives at once
                // still finds it.
                pendingOptimize[requestId] = deferred

                mqtt.publishOptimizeTextRequest(topic, requestId, current)

                // After 20 seconds withTimeout throws; the catch below shows that as an alert, and
                // finally clears the busy flag on every path.
                val optimized = withTimeout(20_000) {
                    awaitOptimizedTranscript(deferred)
                }

                _transcriptText.value = optimized
                committedSnapshot = optimized
                _streamingIntermediateText.value = ""
            } catch (e: Throwable) {
                _alertMessage.value = e.message ?: "AI 优化失败"
            } finally {
                _isOptimizingText.value = false
            }
        }
    }

    /**
     * Reconnects only when the user id changed or the connection is down; otherwise returns
     * without doing anything. Failures become an alert instead of being thrown, so callers must
     * check isMQTTConnected afterwards.
     */
    suspend fun ensureReadyAndSubscribed() {
        mqttLock.withLock {
            try {
                val creds = userSession.ensureCredentials()
                if (subscribedUserId != creds.userId || !_isMQTTConnected.value) {
                    // Tearing down first also cancels any active stream, whose topics belonged to
                    // the old user.
                    disconnectLocked()
                    subscribedUserId = creds.userId

                    val topics = listOf(
                        TranscriptionService.SAUC.responseTopic(creds.userId),
                        TranscriptionService.OPTIMIZE.responseTopic(creds.userId),
                    )
                    // Subscribes to both response topics in one connect, all delivered to
                    // handleIncomingMessage; the connection callback keeps isMQTTConnected current
                    // after connect.
                    withTimeout(12_000) {
                        mqtt.connectAndSubscribe(
                            creds.userId,
                            creds.mqttPassword,
                            topics,
                            ::handleIncomingMessage,
                            { _isMQTTConnected.value = it }
                        )
                    }
                }
            } catch (e: Throwable) {
                // A caller that went away (its screen left the composition) is no error to show.
                currentCoroutineContext().ensureActive()
                _alertMessage.value = e.message ?: "初始化失败"
            }
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            mqttLock.withLock { disconnectLocked() }
        }
    }

    /**
     * Must run while holding mqttLock. It also clears stream state, so responses for the old
     * stream are ignored afterwards.
     */
    private fun disconnectLocked() {
        cancelWaitFinal()
        mqtt.disconnect()
        _isMQTTConnected.value = false
        subscribedUserId = ""
        cleanupStreamingState()
    }

    /**
     * Resets credentials first, so the later ensureReadyAndSubscribed connects as the new user; a
     * failing reset is swallowed and the rest still runs.
     */
    fun resetAccount() {
        runCatching { userSession.reset() }
        disconnect()
        clearTranscript()
        viewModelScope.launch { ensureReadyAndSubscribed() }
    }

    fun toggleRecording() {
        viewModelScope.launch {
            if (_isRecording.value) {
                stopStreamingAndFinish()
            } else {
                startStreamingRecording()
            }
        }
    }

    fun onAppForegrounded() {
        viewModelScope.launch {
            ensureReadyAndSubscribed()
        }
    }

    /**
     * Finishes any running stream with its end segments before dropping the connection, all under
     * mqttLock.
     */
    fun onAppBackgrounded() {
        viewModelScope.launch {
            mqttLock.withLock {
                gracefulStopAndDisconnect()
            }
        }
    }

    /**
     * Order matters: the connection is checked first, then the snapshot and stream id are fixed,
     * and stream start is published before any audio is forwarded.
     */
    private suspend fun startStreamingRecording() {
        try {
            if (!mqtt.isNetworkAvailable()) {
                _alertMessage.value = "没有网络连接，请检查网络设置后重试"
                return
            }

            ensureReadyAndSubscribed()
            if (!_isMQTTConnected.value) throw IllegalStateException("MQTT 未连接")

            committedSnapshot = _transcriptText.value
            currentStreamId = ULID.generate()
            streamingFinalReceived = false
            _streamingIntermediateText.value = ""
            pendingSegment = null

            val userId = subscribedUserId
            val requestTopic = TranscriptionService.SAUC.requestTopic(userId)

            mqtt.publishStreamStart(requestTopic, currentStreamId)

            // An unlimited channel lets the recorder callback's trySend never fail while the
            // sender is still publishing.
            val channel = Channel<Pair<Int, ByteArray>>(capacity = Channel.UNLIMITED)
            audioSegmentChannel = channel
            audioSenderJob = viewModelScope.launch {
                // 始终暂存最新一段，停止时再作为结束段（负序号）发送
                forwardStreamingSegments(channel, requestTopic)
            }

            audio.startStreamingRecording(viewModelScope) { data, sequence ->
                channel.trySend(sequence to data)
            }

            // The flags are set only after every step succeeds; a failure leaves them false and
            // shows an alert.
            _isRecording.value = true
            _isStreamingRecognition.value = true
        } catch (e: Throwable) {
            _alertMessage.value = e.message ?: "录音失败"
        }
    }

    /**
     * The last segment sent carries a negative sequence to mark the end. Example: pending segment
     * 7 with final segment 8 sends 7, then -8. With no final segment it sends -7, and with neither
     * nothing is sent.
     */
    private suspend fun stopStreamingAndFinish() {
        if (!_isRecording.value) return
        _isRecording.value = false

        val userId = subscribedUserId
        val streamId = currentStreamId
        val requestTopic = TranscriptionService.SAUC.requestTopic(userId)

        val stopResult = audio.stopStreamingRecording()
        // The recorder has stopped: the sender publishes the segments still queued before the
        // end segments go out.
        audioSegmentChannel?.close()
        audioSenderJob?.join()

        try {
            val last = stopResult.finalSegment
            val pending = pendingSegment
            when {
                last == null -> {
                    if (pending != null) {
                        mqtt.publishStreamAudio(requestTopic, streamId, -pending.first, pending.second)
                    }
                }
                else -> {
                    if (pending != null) {
                        mqtt.publishStreamAudio(requestTopic, streamId, pending.first, pending.second)
                    }
                    mqtt.publishStreamAudio(requestTopic, streamId, -stopResult.finalSequence, last)
                }
            }
        } catch (e: Throwable) {
            // 发送失败时忽略，继续收尾
        }
        pendingSegment = null

        // If no final result arrives within 10 seconds, the last draft is committed and stream
        // state is cleared.
        cancelWaitFinal()
        waitFinalJob = viewModelScope.launch {
            delay(10_000)
            // The stream id check keeps this timer from touching a newer stream started in the
            // meantime.
            if (!streamingFinalReceived && currentStreamId == streamId) {
                if (_streamingIntermediateText.value.isNotBlank()) {
                    // 使用“草稿 + 追加”保证不覆盖已有文本
                    _transcriptText.value = committedSnapshot
                    appendTranscriptText(_streamingIntermediateText.value)
                    committedSnapshot = _transcriptText.value
                }
                cleanupStreamingState()
            }
        }
    }

    /**
     * End segments go out only while connected with a user and stream id. The teardown below
     * always runs, whether or not a recording was active.
     */
    private suspend fun gracefulStopAndDisconnect() {
        if (_isRecording.value) {
            _isRecording.value = false
            val userId = subscribedUserId
            val streamId = currentStreamId
            val requestTopic = TranscriptionService.SAUC.requestTopic(userId)
            val stopResult = audio.stopStreamingRecording()
            if (_isMQTTConnected.value && userId.isNotBlank() && streamId.isNotBlank()) {
                audioSegmentChannel?.close()
                audioSenderJob?.join()
                try {
                    val last = stopResult.finalSegment
                    val pending = pendingSegment
                    if (last != null) {
                        if (pending != null) {
                            mqtt.publishStreamAudio(requestTopic, streamId, pending.first, pending.second)
                        }
                        mqtt.publishStreamAudio(requestTopic, streamId, -stopResult.finalSequence, last)
                    } else if (pending != null) {
                        mqtt.publishStreamAudio(requestTopic, streamId, -pending.first, pending.second)
                    }
                } catch (e: Throwable) {
                    // 发送失败时忽略，继续断开
                }
            }
        }
        cancelWaitFinal()
        pendingSegment = null
        cleanupStreamingState()
        mqtt.disconnect()
        _isMQTTConnected.value = false
        subscribedUserId = ""
    }

    /**
     * The recorder has already stopped itself, so this only flushes segments and finishes. No
     * final-result timer is started, and clearing the stream id drops any later result for this
     * stream.
     */
    internal suspend fun handleAutoStopForSilence(stopResult: AudioRecorderService.StreamingStopResult) {
        val userId = subscribedUserId
        val streamId = currentStreamId
        val requestTopic = TranscriptionService.SAUC.requestTopic(userId)
        audioSegmentChannel?.close()
        audioSenderJob?.join()
        try {
            val last = stopResult.finalSegment
            val pending = pendingSegment
            when {
                last == null -> {
                    if (pending != null) {
                        mqtt.publishStreamAudio(requestTopic, streamId, -pending.first, pending.second)
                    }
                }
                else -> {
                    if (pending != null) {
                        mqtt.publishStreamAudio(requestTopic, streamId, pending.first, pending.second)
                    }
                    mqtt.publishStreamAudio(requestTopic, streamId, -stopResult.finalSequence, last)
                }
            }
        } catch (e: Throwable) {
            // 发送失败时忽略，继续收尾
        }
        _isRecording.value = false
        pendingSegment = null
        cleanupStreamingState()
    }

    /**
     * Clearing currentStreamId is what makes handleIncomingMessage ignore further messages for the
     * finished stream.
     */
    private fun cleanupStreamingState() {
        currentStreamId = ""
        streamingFinalReceived = false
        _streamingIntermediateText.value = ""
        _isStreamingRecognition.value = false
        audioSegmentChannel?.close()
        audioSegmentChannel = null
        audioSenderJob?.cancel()
        audioSenderJob = null
    }

    private fun cancelWaitFinal() {
        waitFinalJob?.cancel()
        waitFinalJob = null
    }

    /**
     * Runs for every message on either subscribed topic. Optimize replies are matched by
     * request_id, and everything else is treated as a stream result.
     */
    private fun handleIncomingMessage(topic: String, payload: ByteArray) {
        val text = payload.toString(Charsets.UTF_8)
        val json = try {
            JSONObject(text)
        } catch (e: Throwable) {
            // A payload that is not JSON is appended to the transcript as plain text when it is
            // non-blank.
            if (text.isNotBlank()) appendTranscriptText(text)
            return
        }

        val optimizeResponseTopic = TranscriptionService.OPTIMIZE.responseTopic(subscribedUserId)
        if (topic == optimizeResponseTopic) {
            val requestId = json.optString("request_id", "").trim()
            if (requestId.isBlank()) return
            val success = json.optBoolean("success", false)
            val optimized = json.optString("text", "").trim()
            val error = json.optString("error", "").trim()
            // Replies with unknown or already-handled request ids are dropped.
            val deferred = pendingOptimize.remove(requestId) ?: return
            if (success) {
                // A successful reply with blank text keeps the current transcript unchanged.
                deferred.complete(optimized.ifBlank { _transcriptText.value })
            } else {
                deferred.completeExceptionally(IllegalStateException(if (error.isNotBlank()) error else "AI 优化失败"))
            }
            return
        }

        val streamId = json.optString("stream_id", "").trim()
        if (streamId.isBlank() || streamId != currentStreamId) return
        // success counts as true when absent; only an explicit false ends the stream here.
        val success = json.optBoolean("success", true)
        if (!success) {
            if (_streamingIntermediateText.value.isNotBlank()) {
                _transcriptText.value = committedSnapshot
                appendTranscriptText(_streamingIntermediateText.value)
                committedSnapshot = _transcriptText.value
                _streamingIntermediateText.value = ""
            }
            cleanupStreamingState()
            return
        }
        val recognizedText = json.optString("text", "").trim()
        val isIntermediate = json.optBoolean("is_intermediate", false)
        val isFinal = json.optBoolean("is_final", false)

        // A message may be both intermediate and final; the final branch below then replaces this
        // draft.
        if (isIntermediate) {
            _streamingIntermediateText.value = recognizedText
            _transcriptText.value = joinCommittedAndDraft(committedSnapshot, recognizedText)
        }
        // The final result is appended to the snapshot as its own line, and the snapshot then
        // moves forward to include it.
        if (isFinal) {
            streamingFinalReceived = true
            _transcriptText.value = committedSnapshot
            if (recognizedText.isNotBlank()) {
                // final 作为“新段落”追加（换行）
                appendTranscriptText(recognizedText)
            }
            committedSnapshot = _transcriptText.value
            _streamingIntermediateText.value = ""
            cleanupStreamingState()
        }
    }

    /**
     * Example: "a" plus "b" gives "a\nb", "a\n" plus "b" gives "a\nb", and an empty current text
     * plus " b " gives "b".
     */
    private fun appendTranscriptText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return

        val current = _transcriptText.value
        val newText = if (current.isNotBlank()) {
            // 如果已有文本，则用换行符分隔，避免“草稿/片段”连成一串
            val separator = if (current.endsWith("\n")) "" else "\n"
            "$current$separator$trimmed"
        } else {
            trimmed
        }
        _transcriptText.value = newText
    }

    /**
     * Example: committed "a" with draft "b" gives "a\nb"; a blank draft returns committed
     * unchanged, and a blank committed returns the trimmed draft.
     */
    private fun joinCommittedAndDraft(committed: String, draft: String): String {
        val d = draft.trim()
        if (d.isBlank()) return committed
        if (committed.trim().isBlank()) return d
        return if (committed.endsWith("\n")) committed + d else committed + "\n" + d
    }
}
