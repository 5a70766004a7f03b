/*
 * Records 16 kHz mono 16-bit PCM from the microphone and streams it to a caller's callback as
 * fixed-size segments with rising sequence numbers. startStreamingRecording sets up an
 * AudioRecord, resets the shared fields and launches an IO coroutine. That coroutine reads audio,
 * slices the buffer into segments, updates a smoothed level flow and checks for early silence
 * before handing each segment on. stopStreamingRecording clears the recording flag, cancels and
 * joins that coroutine, then returns the leftover partial segment and releases the recorder. If
 * nothing rises above the silence threshold within the timeout, the loop triggers a stop itself
 * and reports it through onAutoStopForSilence.
 */
package com.quadara.ai.domain.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@Singleton
class AudioRecorderService @Inject constructor() {

    data class StreamingRecordingConfig(
        val sampleRate: Int = 16_000,
        val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
        val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
        val segmentDurationMs: Int = 200,
    ) {
        val bytesPerSample = 2
        val channels = 1
        /**
         * With the defaults this is 16000 * 1 * 2 * 0.2 = 6400 bytes per segment.
         */
        val bytesPerSegment: Int
            get() = (sampleRate * channels * bytesPerSample * (segmentDurationMs / 1000.0)).toInt()
    }

    data class StreamingStopResult(
        val finalSequence: Int,
        val finalSegment: ByteArray?,
    ) {
        /**
         * Overridden because a data class compares ByteArray fields by identity. contentEquals
         * compares bytes and treats two null segments as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as StreamingStopResult
            if (finalSequence != other.finalSequence) return false
            if (!finalSegment.contentEquals(other.finalSegment)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = finalSequence
            result = 31 * result + (finalSegment?.contentHashCode() ?: 0)
            return result
        }
    }

    private val config = StreamingRecordingConfig()

    private val _isRecording = MutableStateFlow(false)

    private val _inputLevel = MutableStateFlow(0.0)
    /**
     * A value between 0 and 1 for a level meter, set back to 0 on every start and stop.
     */
    val inputLevel: StateFlow<Double> = _inputLevel

    /**
     * Silence detection config.
     * These thresholds only apply before any speech is detected.
     */
    private val silenceThresholdDb = -40.0 // RMS dB threshold for silence
    private val silenceTimeoutMs = 5000L // 5 seconds of silence before auto-stop

    /**
     * Incremented before each use, so the first streamed segment is number 1.
     */
    private var streamingSequence = 0
    private var audioRecord: AudioRecord? = null
    private var recordingScope: CoroutineScope? = null
    private var recorderJob: Job? = null
    /**
     * Holds bytes read but not yet cut into a segment. It is replaced rather than cleared.
     */
    private var pcmBuffer = ByteArrayOutputStream()
    private var silenceStartMs = 0L
    private var hasDetectedVoice = false

    /**
     * Called when silence is detected and recording should auto-stop.
     * Parameter is the StreamingStopResult.
     */
    var onAutoStopForSilence: ((StreamingStopResult) -> Unit)? = null

    /**
     * Start streaming recording. Produces 200ms segments via onSegment callback.
     */
    fun startStreamingRecording(
        scope: CoroutineScope,
        onSegment: (segment: ByteArray, sequence: Int) -> Unit,
    ) {
        // A second start while recording is ignored and does not replace the callback.
        if (_isRecording.value) return

        val bufSize = AudioRecord.getMinBufferSize(
            config.sampleRate,
            config.channelConfig,
            config.audioFormat,
        )

        check(bufSize > 0) {
            "AudioRecord.getMinBufferSize 返回无效值: $bufSize" +
                "（采样率/声道/格式配置可能不支持）"
        }

        // The read buffer is at least one segment long, so a single read can fill a whole segment.
        val effectiveBufSize = maxOf(bufSize, config.bytesPerSegment)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            config.sampleRate,
            config.channelConfig,
            config.audioFormat,
            effectiveBufSize,
        )

        // The message lambda runs only on failure, so the recorder is released before check throws
        // IllegalStateException.
        check(recorder.state == AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            "AudioRecord 初始化失败（可能缺少麦克风权限或硬件被占用）"
        }

        audioRecord = recorder
        pcmBuffer = ByteArrayOutputStream()
        streamingSequence = 0
        hasDetectedVoice = false
        // The silence timer counts from the start of recording.
        silenceStartMs = System.currentTimeMillis()
        _inputLevel.value = 0.0

        _isRecording.value = true
        recordingScope = scope
        recorder.startRecording()

        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            _isRecording.value = false
            recorder.release()
            audioRecord = null
            "AudioRecord 启动录音失败（硬件可能被占用）"
        }

        recorderJob = scope.launch(Dispatchers.IO) {
            val buffer = ByteArray(effectiveBufSize)
            // Ends when stop clears the flag or the job is cancelled.
            while (isActive && _isRecording.value) {
                val read = recorder.read(buffer, 0, buffer.size)
                // Zero or negative results, including AudioRecord error codes, are skipped and the
                // read is retried.
                if (read <= 0) continue

                pcmBuffer.write(buffer, 0, read)
                val segmentSize = config.bytesPerSegment

                // Example: 13000 buffered bytes give two 6400-byte segments, and the remaining 200
                // bytes wait for the next read.
                while (pcmBuffer.size() >= segmentSize) {
                    val all = pcmBuffer.toByteArray()
                    val segment = all.copyOfRange(0, segmentSize)
                    pcmBuffer = ByteArrayOutputStream()
                    if (all.size > segmentSize) {
                        pcmBuffer.write(all, segmentSize, all.size - segmentSize)
                    }
                    streamingSequence++
                    val seq = streamingSequence

                    // Calculate RMS dB for silence detection and input level
                    val rmsDb = calculateRmsDb(segment)
                    updateInputLevel(rmsDb)

                    // Auto-stop on silence
                    checkSilenceAndMaybeStop(segment, rmsDb)

                    // The callback runs on the IO dispatcher after the level and silence checks
                    // for this segment.
                    onSegment(segment, seq)
                }
            }
        }
    }

    /**
     * Stop streaming recording.
     */
    suspend fun stopStreamingRecording(): StreamingStopResult {
        // Calling stop while idle returns sequence 0 and no segment.
        if (!_isRecording.value) {
            return StreamingStopResult(finalSequence = 0, finalSegment = null)
        }

        // Cleared first so the loop exits and any later auto-stop attempt returns early.
        _isRecording.value = false

        try {
            // Waits for the read loop to finish, so the buffer and counter below are stable.
            recorderJob?.cancelAndJoin()
        } finally {
            recorderJob = null
            recordingScope = null
        }

        // The read loop has ended, so the buffer and the counter are no longer changing. The
        // leftover is shorter than a full segment. It takes the next sequence number so it
        // follows the last streamed segment.
        val finalSegment = if (pcmBuffer.size() > 0) {
            streamingSequence++
            pcmBuffer.toByteArray()
        } else {
            null
        }
        // If nothing is left over, this equals the last streamed sequence.
        val finalSeq = streamingSequence
        pcmBuffer = ByteArrayOutputStream()

        val recorder = audioRecord
        if (recorder != null) {
            // Exceptions from stop or release are swallowed so cleanup always reaches the lines
            // below.
            runCatching {
                recorder.stop()
                recorder.release()
            }
        }
        audioRecord = null
        _inputLevel.value = 0.0

        return StreamingStopResult(
            finalSequence = finalSeq,
            finalSegment = finalSegment,
        )
    }

    /**
     * Calculate RMS (Root Mean Square) in dB for a PCM 16-bit segment.
     */
    private fun calculateRmsDb(segment: ByteArray): Double {
        val sampleCount = segment.size / 2
        if (sampleCount <= 0) return Double.NEGATIVE_INFINITY

        var sumOfSquares = 0.0
        var i = 0
        while (i + 1 < segment.size) {
            // Little-endian sample: the low byte is masked and the high byte is shifted. toShort
            // restores the sign before scaling to roughly -1..1. An odd trailing byte is ignored.
            val sample = (((segment[i].toInt() and 0xFF) or (segment[i + 1].toInt() shl 8)).toShort()).toDouble() / 32767.0
            sumOfSquares += sample * sample
            i += 2
        }
        val rms = sqrt(sumOfSquares / sampleCount)
        // A full-scale square wave gives 0 dB, and an RMS of 0.01 gives -40 dB. All-zero audio is
        // floored to -200 dB instead of negative infinity.
        return 20.0 * log10(maxOf(rms, 1e-10))
    }

    /**
     * Smooth the normalized input level for the UI meter.
     */
    private fun updateInputLevel(rmsDb: Double) {
        // Clamps to -60..0 dB, maps that range to 0..1 and applies a power of 0.65 to lift quiet
        // levels. Example: -30 dB gives 0.5^0.65 ≈ 0.64.
        val normalized = ((maxOf(-60.0, minOf(0.0, rmsDb)) - -60.0) / 60.0).pow(0.65)
        val attack = 0.25
        // Exponential smoothing: each segment moves the meter 25% of the way toward the new value.
        _inputLevel.value = _inputLevel.value * (1.0 - attack) + normalized * attack
    }

    /**
     * Silence detection: auto-stop recording if no voice detected
     * for [silenceTimeoutMs] since recording started.
     */
    private fun checkSilenceAndMaybeStop(segment: ByteArray, rmsDb: Double) {
        if (segment.isEmpty()) return

        // Once any segment exceeds -40 dB, the flag stays true until the next start, which turns
        // off auto-stop.
        if (rmsDb > silenceThresholdDb) {
            hasDetectedVoice = true
        }

        // Only auto-stop before any voice is detected
        if (!hasDetectedVoice) {
            // Elapsed time is measured from the start of recording, so with 200 ms segments the
            // stop comes after about 25 quiet segments.
            val elapsed = System.currentTimeMillis() - silenceStartMs
            if (elapsed >= silenceTimeoutMs) {
                recordingScope?.let { scope ->
                    // Cleared so that the segments still processed before the stop lands launch
                    // no second stop.
                    recordingScope = null
                    runCatching {
                        // stopStreamingRecording cancels and joins this loop's job, so it runs in
                        // a separate coroutine rather than inside the loop. Any exception from
                        // launch is swallowed by runCatching.
                        scope.launch(Dispatchers.IO) {
                            val result = stopStreamingRecording()
                            // The callback receives the same result a manual stop would return,
                            // and it runs on the IO dispatcher.
                            onAutoStopForSilence?.invoke(result)
                        }
                    }
                }
            }
        }
    }
}
