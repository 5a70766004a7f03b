/*
 * Stores the given level as-is in the ViewModel's recording-level flow.
 */
package com.quadara.ai.ui.viewmodel

/** 更新实时录音电平。 */
internal fun TranscriptionViewModel.updateRecordingLevel(level: Double) {
    _recordingLevel.value = level
}
