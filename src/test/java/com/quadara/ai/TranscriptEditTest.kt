/*
 * Edits the transcript through its text field: copying it, clearing it, and replacing it with the
 * AI-optimized text from the server. The first test needs no MQTT connection, while the second
 * waits for one before it asks for optimization.
 */
package com.quadara.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscriptEditTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun editCopyAndClear() {
        val vm = compose.transcriptionViewModel()
        compose.onNode(hasSetTextAction()).performTextInput("  会议纪要 ")
        compose.await { vm.transcriptText.value == "  会议纪要 " }
        compose.onNodeWithText("复制").performClick()
        // The field keeps the spaces, but the copied text is expected to be trimmed.
        compose.await { clipboardText() == "会议纪要" }
        compose.onNodeWithContentDescription("清空").performClick()
        compose.await { vm.transcriptText.value.isEmpty() }
    }

    @Test
    fun aiOptimizeReplacesTheTranscript() {
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        compose.onNode(hasSetTextAction()).performTextInput("  你好 \n\n 世界 ")
        compose.onNodeWithText("AI 优化").performClick()
        // The expected reply joins the two lines with a Chinese comma and ends with a full stop.
        compose.await { vm.transcriptText.value == "你好，世界。" }
        compose.onNodeWithText("AI 优化").assertExists()
    }
}
