/*
 * Forwards a silence-triggered streaming stop result to the ViewModel's auto-stop handler.
 */
package com.quadara.ai.ui.viewmodel

import com.quadara.ai.domain.audio.AudioRecorderService

/** 录音因静音自动停止后的收尾，交给 [TranscriptionViewModel.handleAutoStopForSilence] 处理。 */
internal suspend fun TranscriptionViewModel.stopForSilence(result: AudioRecorderService.StreamingStopResult) {
    handleAutoStopForSilence(result)
}
