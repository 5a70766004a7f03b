package com.quadara.ai

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.quadara.ai.ui.viewmodel.TranscriptionViewModel
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.sin
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

const val STUB = "http://127.0.0.1:18080"

/**
 * The phone around the app: the stand-in server reachable, a network with internet, the
 * microphone permission granted and a microphone that delivers PCM in real time.
 */
class Phone : ExternalResource() {
    /** Set to false for silence; true gives a 440 Hz tone, loud enough to count as voice. */
    @Volatile var speaking = true

    /** Samples the microphone has delivered so far (16 kHz mono). */
    @Volatile var samples = 0L

    override fun before() {
        waitForStub()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        setInternet(true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L) // 16 kHz, 16 bit: 32 bytes a millisecond
                for (i in 0 until sizeInBytes / 2) {
                    val s = if (speaking) (8000 * sin(2 * Math.PI * 440 * samples++ / 16000)).toInt() else 0
                    audioData[offsetInBytes + 2 * i] = s.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
                }
                return sizeInBytes
            }
        })
    }

    override fun after() = ShadowAudioRecord.clearSource()

    fun setInternet(on: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun waitForStub() {
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                (URL("$STUB/stub/pc/login/none/result").openConnection() as HttpURLConnection).responseCode
                return
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > deadline) throw AssertionError("stand-in server not up at $STUB", e)
                Thread.sleep(500)
            }
        }
    }
}

/**
 * Waits in real time (the app's server and microphone run in real time), letting the main looper
 * and Compose run meanwhile.
 */
fun AndroidComposeTestRule<*, *>.await(seconds: Int = 20, condition: () -> Boolean) {
    repeat(seconds * 10) {
        waitForIdle()
        if (condition()) return
        Thread.sleep(100)
    }
    throw AssertionError("not reached in $seconds s")
}

fun clipboardText(): String? = ApplicationProvider.getApplicationContext<Application>()
    .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

fun http(method: String, path: String): String {
    val c = URL("$STUB$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    return c.inputStream.bufferedReader().readText()
}

/** The TranscriptionViewModel of the transcription entry, as the screens use it. */
fun AndroidComposeTestRule<*, MainActivity>.transcriptionViewModel() = activity.transcriptionViewModel()

fun MainActivity.transcriptionViewModel(): TranscriptionViewModel {
    val store = viewModelStore
    val navViewModel = store.keys().mapNotNull { store[it] }.first { it.javaClass.simpleName == "NavControllerViewModel" }
    val field = navViewModel.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }
    val entryStores = (field.get(navViewModel) as Map<*, *>).values.filterIsInstance<ViewModelStore>()
    return entryStores.flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<TranscriptionViewModel>().first()
}
