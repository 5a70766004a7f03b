/*
 * Opens the more screen, checks that it shows the stored user ID, the device ID label and version
 * 1.2.4, copies the ID, then resets the account. A second SecureStorage on the same application
 * context reads the app's preferences file directly. After the reset, the test waits until a
 * different ID is stored, MQTT is connected again and the new ID is on screen.
 */
package com.quadara.ai

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quadara.ai.data.storage.SecureStorage
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun showsTheAccountCopiesItAndResetsIt() {
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        val storage = SecureStorage(ApplicationProvider.getApplicationContext<Application>())
        val oldId = storage.getString("apal.user_ulid")!!

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText(oldId).assertExists()
        compose.onNodeWithText("设备 ID").assertExists()
        compose.onNodeWithText("版本 1.2.4").assertExists()
        // Index 0 is the first copy button in the semantics tree, and the clipboard check expects
        // it to copy the user ID.
        compose.onAllNodesWithContentDescription("复制")[0].performClick()
        compose.await { clipboardText() == oldId }

        compose.onNodeWithText("重置账号").performClick()
        compose.onNodeWithText("确定要注销账号？").assertExists()
        compose.onNodeWithText("注销账号").performClick()
        // orEmpty keeps the wait going while the key is absent during the reset, instead of
        // failing on null.
        compose.await(30) {
            val newId = storage.getString("apal.user_ulid").orEmpty()
            newId.isNotEmpty() && vm.isMQTTConnected.value && compose.onAllNodesWithText(newId).fetchSemanticsNodes().isNotEmpty()
        }
        assertNotEquals(oldId, storage.getString("apal.user_ulid"))

        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("转录").assertExists()
    }
}
