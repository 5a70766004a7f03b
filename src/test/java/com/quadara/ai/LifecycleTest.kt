/*
 * Checks that the app drops MQTT when MainActivity stops, connects again when it resumes, and
 * reports a lost network. The Phone rule wraps the Compose rule, so the server check, permission,
 * network and microphone are all set before the activity launches. After the network returns, the
 * test reads MQTT5ClientService's private client and connected fields by reflection, then records
 * once to show that the new connection works.
 */
package com.quadara.ai

import android.app.Application
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.quadara.ai.domain.mqtt.MQTT5ClientService
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun stopDisconnectsStartReconnectsAndNoNetworkIsReported() {
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        // CREATED is where a stopped activity rests, so this runs onPause and onStop, and the test
        // expects the connection to drop there.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.await { !vm.isMQTTConnected.value }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.await(30) { vm.isMQTTConnected.value }

        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        phone.setInternet(false)
        // Phone.setInternet only changes the reported capabilities, so onLost is sent to each
        // registered callback here to let the app learn of the loss.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        compose.onNodeWithContentDescription("开始").performClick()
        compose.await { vm.alertMessage.value == "没有网络连接，请检查网络设置后重试" }
        compose.onNodeWithText("确认").performClick()

        // Back online, the MQTT service replaces its client and connects again by itself.
        val field = { name: String -> MQTT5ClientService::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // This is kept to compare by identity below, where the test asks for a new client object,
        // not just a reconnected old one.
        val lostClient = field("client").get(vm.mqtt)
        phone.setInternet(true)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        compose.await(30) { field("client").get(vm.mqtt).let { it != null && it !== lostClient } && field("connected").get(vm.mqtt) == true }
        compose.onNodeWithContentDescription("开始").performClick()
        compose.await { vm.isRecording.value }
        compose.onNodeWithContentDescription("停止").performClick()
        compose.await { !vm.isRecording.value }
    }
}
