package com.quadara.ai.ui.screens

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads QR codes from camera frames: the luminance (Y) plane of each frame goes to ZXing, and the
 * first text decoded goes to [onResult], once.
 */
class QrCodeAnalyzer(private val onResult: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    private val delivered = AtomicBoolean(false)

    override fun analyze(image: ImageProxy) {
        image.use {
            val plane = it.planes[0]
            decode(plane.buffer, plane.rowStride, it.width, it.height)
        }
    }

    /**
     * Decodes one luminance plane (one byte per pixel, rows rowStride bytes apart). Returns the
     * text, or null when the frame holds no readable QR code.
     */
    fun decode(luminance: ByteBuffer, rowStride: Int, width: Int, height: Int): String? {
        if (delivered.get()) return null
        val bytes = ByteArray(luminance.remaining()).also { luminance.get(it) }
        val source = PlanarYUVLuminanceSource(bytes, rowStride, height, 0, 0, width, height, false)
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: ReaderException) {
            null
        } finally {
            reader.reset()
        }
        if (text != null && delivered.compareAndSet(false, true)) onResult(text)
        return text
    }
}
