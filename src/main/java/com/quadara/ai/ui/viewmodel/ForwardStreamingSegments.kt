/*
 * Publishes PCM segments to MQTT one segment behind, using the shared pendingSegment as the
 * buffer.
 */
package com.quadara.ai.ui.viewmodel

import kotlinx.coroutines.channels.Channel

/**
 * 依次发送通道中的 PCM 音频段：每段先暂存，待下一段到达时再发布上一段。
 */
internal suspend fun TranscriptionViewModel.forwardStreamingSegments(
    channel: Channel<Pair<Int, ByteArray>>,
    topic: String,
) {
    // Loops until the channel is closed; the final segment is then left in pendingSegment,
    // unpublished.
    for ((seq, pcm) in channel) {
        val pending = pendingSegment
        if (pending != null) {
            val (pendingSeq, pendingPcm) = pending
            mqtt.publishStreamAudio(topic, currentStreamId, pendingSeq, pendingPcm)
        }
        // 暂存当前段，等到下一段音频入队时再判定（此刻可能非末段）
        pendingSegment = seq to pcm
    }
}
