/*
 * Checks the first start and the next one. On the first start, the app registers, connects MQTT,
 * and stores a 26-character user ID and a non-blank password. After the first activity closes, a
 * new MainActivity launched through its own ActivityScenario must connect with the same ID, and
 * its view model is looked up from that activity.
 */
package com.quadara.ai

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quadara.ai.data.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
    fun registersConnectsAndReusesTheAccountOnTheNextStart() {
        compose.onNodeWithText("转录").assertExists()
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        // The mic is enabled: connected and nothing streaming.
        assertFalse(vm.isStreamingRecognition.value)
        val storage = SecureStorage(ApplicationProvider.getApplicationContext<Application>())
        val userId = storage.getString("apal.user_ulid")!!
        // 26 is the length of a ULID written in Crockford Base32.
        assertEquals(26, userId.length)
        assertTrue(storage.getString("apal.mqtt.password")!!.isNotBlank())

        // Closing the scenario destroys the activity, so the next launch gets a new activity and
        // view model, and only the stored values carry over.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            val next = activity.transcriptionViewModel()
            compose.await(30) { next.isMQTTConnected.value }
            assertEquals(userId, storage.getString("apal.user_ulid"))
        }
    }
}
