/*
 * Covers QR login. The first test asks the server at STUB for a login ULID, draws that ULID as a
 * frame and hands the frame to the QrCodeAnalyzer kept in the PreviewView's tag. It then confirms
 * the dialog and checks the server's result. The second test runs without the camera permission
 * and feeds onScannedQr directly with codes that must get no login dialog.
 */
package com.quadara.ai

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quadara.ai.data.crypto.ULID
import com.quadara.ai.ui.screens.QrCodeAnalyzer
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrLoginTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun scannedLoginIsConfirmedWithThePassword() {
        // POST /stub/pc/login opens a login on the server. The regex takes the ulid value from the
        // JSON reply, and !! fails the test if there is none.
        val ulid = Regex("\"ulid\":\"(\\w+)\"").find(http("POST", "/stub/pc/login"))!!.groupValues[1]
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        compose.onNodeWithContentDescription("扫码").performClick()
        var preview: PreviewView? = null
        // The search repeats until the scanner screen has composed and its PreviewView is in the
        // view tree.
        compose.await { preview = compose.activity.window.decorView.findPreview(); preview != null }

        // A camera frame's luminance plane with the desktop's QR code, as the camera would deliver it.
        val size = 240
        val code = QRCodeWriter().encode(ulid, BarcodeFormat.QR_CODE, size, size)
        // Pixel i lies at x = i % size and y = i / size. Dark modules become byte 0, and light
        // ones become -1, which is 0xFF, full brightness. Because rowStride equals the width,
        // pixel (3, 2) of this 240-wide frame is byte 483.
        val frame = ByteArray(size * size) { if (code[it % size, it / size]) 0 else -1 }
        (preview!!.tag as QrCodeAnalyzer).decode(ByteBuffer.wrap(frame), size, size, size)

        compose.await { vm.pcLoginSession.value != null }
        compose.onNodeWithText("登录 IP：127.0.0.1\n设备：Stub Desktop\n系统：Windows 11").assertExists()
        compose.onNodeWithText("确认登录").performClick()
        compose.await { http("GET", "/stub/pc/login/$ulid/result").contains("\"confirmed\"") }
        compose.await { vm.pcLoginSession.value == null }
    }

    @Test
    fun withoutCameraTheScannerAsksAndUnknownOrOtherCodesGetNoDialog() {
        compose.onNodeWithContentDescription("扫码").performClick()
        compose.onNodeWithText("授权相机权限").performClick()
        compose.waitForIdle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("转录").assertExists()

        val vm = compose.transcriptionViewModel()
        vm.onScannedQr("https://example.com/not-a-login")
        // This is one character short of a ULID's 26, so the test expects it to be ignored like
        // the URL.
        vm.onScannedQr("01ARZ3NDEKTSV4RRFFQ69G5FA") // 25 characters
        // No state is expected to change, so there is nothing to await. The fixed wait gives any
        // request time to finish before the nulls are checked.
        Thread.sleep(1000)
        compose.waitForIdle()
        assertNull(vm.pcLoginSession.value)
        assertNull(vm.alertMessage.value)

        // This is a well-formed ULID that the server never issued, so the alert is expected to
        // carry HTTP 404.
        vm.onScannedQr(ULID.generate())
        compose.await { vm.alertMessage.value != null }
        assertTrue(vm.alertMessage.value!!, vm.alertMessage.value!!.contains("HTTP 404"))
        compose.onNodeWithText("提示").assertExists()
        compose.onNodeWithText("确认").performClick()
        compose.await { vm.alertMessage.value == null }
        assertNull(vm.pcLoginSession.value)
    }

    private fun View.findPreview(): PreviewView? = when (this) {
        is PreviewView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findPreview() }
        else -> null
    }
}
