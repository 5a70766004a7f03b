package com.quadara.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun registersAndConnects() {
        compose.onNodeWithText("转录").assertExists()
        val vm = compose.transcriptionViewModel()
        compose.waitUntil(30_000) { vm.isMQTTConnected.value }
    }
}
