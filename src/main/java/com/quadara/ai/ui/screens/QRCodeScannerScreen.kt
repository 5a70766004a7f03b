/*
 * Scans a QR code with the back camera. The screen checks the camera permission when first
 * composed, asks for it from a button, and shows CameraPreview once it is granted. CameraPreview
 * binds a preview and a keep-latest image analysis to the screen's lifecycle owner. It decodes
 * frames with QrCodeAnalyzer on one background thread and posts each result to the main thread for
 * onCodeScanned. Leaving the composition unbinds the camera and stops that thread.
 */
package com.quadara.ai.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QRCodeScannerScreen(
    onNavigateBack: () -> Unit,
    onCodeScanned: (String) -> Unit
) {
    val context = LocalContext.current
    // Read only at first composition; after that, only the launcher result changes it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial sets the flag to false, so the prompt and its button stay on screen.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasPermission = granted }
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("扫码") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = ComposableSingletonsQRCodeScannerScreen.`lambda$1812151887`)
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            if (hasPermission) {
                CameraPreview(onCodeScanned = onCodeScanned)
            } else {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("扫描电脑端二维码需要相机权限")
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                        content = ComposableSingletonsQRCodeScannerScreen.`lambda$108790618`
                    )
                }
            }
        }
    }
}

/**
 * The back camera's preview with a QR analyzer on its frames. Without a camera the preview stays
 * empty; the view still carries its analyzer (as its tag), so frames can be fed to it directly.
 */
@Composable
private fun CameraPreview(onCodeScanned: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the remembered analyzer call the newest callback without being rebuilt.
    val currentOnCodeScanned by rememberUpdatedState(onCodeScanned)
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // A single thread, so frames are analyzed one at a time.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Results move to the main thread, where navigation happens.
    val analyzer = remember { QrCodeAnalyzer { text -> mainExecutor.execute { currentOnCodeScanned(text) } } }
    // Remembered so the factory and the dispose step use the same provider future.
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            PreviewView(ctx).also { previewView ->
                previewView.tag = analyzer
                // Runs on the main thread once the provider is ready, since CameraX binding must
                // happen there.
                providerFuture.addListener({
                    try {
                        val preview = Preview.Builder().build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        // Keep-only-latest drops frames that arrive while the analyzer is still
                        // busy.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysis.setAnalyzer(analysisExecutor, analyzer)
                        val provider = providerFuture.get()
                        // Clears use cases already bound to this provider before binding the new
                        // pair.
                        provider.unbindAll()
                        // Bound to the screen's lifecycle owner, so the camera stops and starts
                        // with it.
                        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    } catch (e: Exception) {
                        // Any failure, such as having no back camera, is logged and leaves the
                        // preview blank.
                        Log.w("QRCodeScanner", "camera unavailable: ${e.message}")
                    }
                }, mainExecutor)
            }
        }
    )

    // The Unit key makes this run once for each entry into the composition.
    DisposableEffect(Unit) {
        onDispose {
            // Unbinding waits on the future in case the provider is not ready yet; failures are
            // ignored.
            providerFuture.addListener({ runCatching { providerFuture.get().unbindAll() } }, mainExecutor)
            // No new frames are accepted, but a decode that is already running finishes.
            analysisExecutor.shutdown()
        }
    }
}
