/*
 * Runs MainActivity under Robolectric and waits until the transcription view model reports an MQTT
 * connection. It then prints every text and content description on screen, along with the
 * connection and microphone state, and saves a PNG of the window.
 */
package com.quadara.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app in its host here, Robolectric, against the stand-in server, waits
 * until it has registered and connected, and prints what the screen shows (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Phone is the outer rule, so it is set up before the activity launches and torn down after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun run() {
        val vm = compose.transcriptionViewModel()
        compose.await(30) { vm.isMQTTConnected.value }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        // The unmerged tree keeps each child's text separate instead of merging it into its
        // parent.
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("screen: " + texts.joinToString(" | "))
        // The microphone counts as enabled while recording, or when connected and not streaming
        // recognition.
        println("MQTT connected: ${vm.isMQTTConnected.value}; mic enabled: ${vm.isRecording.value || (vm.isMQTTConnected.value && !vm.isStreamingRecognition.value)}")

        val view = compose.activity.window.decorView
        // Native graphics mode lets draw() fill the bitmap with real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }
}
