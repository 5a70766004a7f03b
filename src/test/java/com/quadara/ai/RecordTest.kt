package com.quadara.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import android.os.Looper
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun speechIsTranscribedAndTheFinalTextStays() {
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        compose.onNodeWithContentDescription("开始").performClick()
        // Intermediate results arrive while recording.
        compose.await(15) { vm.transcriptText.value.startsWith("语音") }
        assertTrue(vm.isRecording.value)
        // Segments queue up while the main thread is busy; they still go out before the end.
        Thread.sleep(3000)
        compose.onNodeWithContentDescription("停止").performClick()
        compose.await(15) { !vm.isStreamingRecognition.value }
        val final = vm.transcriptText.value
        assertTrue(final, Regex("语音 \\d+\\.\\d 秒，音量 -\\d+ dB").matches(final))
        // Every sample the microphone gave reached the server before the end of the stream.
        assertEquals(String.format(Locale.ROOT, "语音 %.1f 秒", phone.samples / 16000.0), final.substringBefore("，"))
        compose.onNodeWithContentDescription("开始").assertExists()
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(final, vm.transcriptText.value)
    }

    @Test
    fun silenceStopsTheRecordingByItself() {
        phone.speaking = false
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        compose.onNodeWithContentDescription("开始").performClick()
        compose.await(5) { vm.isRecording.value }
        // The silence timer runs on the app's clock, which Robolectric moves only when told to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.await(15) { !vm.isRecording.value && !vm.isStreamingRecognition.value }
        compose.onNodeWithContentDescription("开始").assertExists()
    }
}
