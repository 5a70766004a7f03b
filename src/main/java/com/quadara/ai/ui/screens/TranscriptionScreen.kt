/*
 * Builds the transcription screen in Jetpack Compose: it collects the view model's state flows,
 * shows an editable transcript card with copy, clear and optimize actions, and places a microphone
 * button below it that starts or stops recording. Microphone permission is read once when the
 * screen is first composed, and afterwards it changes only through an activity-result launcher,
 * whose callback starts recording when the user grants it. Lifecycle start and stop events go to
 * the view model, and two dialogs can sit over the content: a general alert and a PC login
 * confirmation built from the session's device fields. The private helpers take only plain values
 * and callbacks, so every state change goes back to the view model through TranscriptionScreen.
 */
package com.quadara.ai.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quadara.ai.R
import com.quadara.ai.ui.theme.ApalPink
import com.quadara.ai.ui.theme.ApalPurple
import com.quadara.ai.ui.viewmodel.TranscriptionViewModel
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen. The defaults get the view model from Hilt and use no-op
 * navigation callbacks, so callers pass only the actions they need. Each collectAsState below
 * recomposes the screen whenever its flow emits.
 */
@Composable
fun TranscriptionScreen(
    viewModel: TranscriptionViewModel = hiltViewModel(),
    onOpenMore: () -> Unit = {},
    onOpenScanner: () -> Unit = {}
) {
    // The lifecycle owner is the key of the DisposableEffect below. If the owner changes, the old
    // observer is removed and a new one is added to the new lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    val transcript by viewModel.transcriptText.collectAsState()
    val isRecording by viewModel.isRecording.collectAsState()
    val level by viewModel.recordingLevel.collectAsState()
    val mqttConnected by viewModel.isMQTTConnected.collectAsState()
    val isStreamingRecognition by viewModel.isStreamingRecognition.collectAsState()
    val isOptimizingText by viewModel.isOptimizingText.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    val pcLoginSession by viewModel.pcLoginSession.collectAsState()
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // The check runs once inside remember. After that, only the launcher result below updates this
    // flag, so recompositions do not query the system again.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // When permission is granted, recording starts at once, so the tap that asked for permission
    // still takes effect. When it is denied, only the flag changes.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            hasPermission = granted
            if (granted) viewModel.toggleRecording()
        }
    )

    // On first composition, make sure the model is ready and subscribed.
    LaunchedEffect(Unit) {
        viewModel.ensureReadyAndSubscribed()
    }

    // Forward app foreground/background transitions to the model.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onAppForegrounded()
                Lifecycle.Event.ON_STOP -> viewModel.onAppBackgrounded()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a screen that has left composition, or an owner
        // that has been replaced, from calling onAppForegrounded or onAppBackgrounded.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    if (alertMessage != null) {
        // The dialog shows for as long as alertMessage is non-null. An outside dismissal and the
        // button both call consumeAlert. The elvis fallback in the text is there because a
        // delegated property cannot be smart-cast inside the lambda.
        AlertDialog(
            onDismissRequest = { viewModel.consumeAlert() },
            confirmButton = { Button(onClick = { viewModel.consumeAlert() }) { Text("确认") } },
            title = { Text("提示") },
            text = { Text(alertMessage ?: "") }
        )
    }

    // The login dialog shows whenever a session is present. An outside dismissal and Cancel both
    // call dismissPCLoginSession. Only the confirm button calls confirmPCLogin.
    pcLoginSession?.let { session ->
        val model = session.device.deviceModel?.takeIf { it.isNotBlank() }
        // The IP line always comes first. For example, a model of "X1", an os of " Windows " and
        // an empty osVersion give three lines, and the last one ends in "Windows" with no trailing
        // space or version.
        val text = buildString {
            append("登录 IP：")
            append(session.device.pcIP)
            if (!model.isNullOrBlank()) append("\n设备：").append(model)
            // Both parts are trimmed and null becomes empty, so the system line appears when
            // either part is non-blank. For example, a null os with osVersion "11" gives the label
            // followed by " 11".
            val os = session.device.os?.trim().orEmpty()
            val osVersion = session.device.osVersion?.trim().orEmpty()
            if (os.isNotBlank() || osVersion.isNotBlank()) {
                append("\n系统：").append(os)
                if (osVersion.isNotBlank()) append(" ").append(osVersion)
            }
        }
        AlertDialog(
            onDismissRequest = { viewModel.dismissPCLoginSession() },
            confirmButton = { Button(onClick = { viewModel.confirmPCLogin() }) { Text("确认登录") } },
            dismissButton = { OutlinedButton(onClick = { viewModel.dismissPCLoginSession() }) { Text("取消") } },
            title = { Text("检测到电脑端扫码登录，是否确认为本机登录？") },
            text = { Text(text) }
        )
    }

    // The status-bar and navigation-bar insets are applied before the fixed padding, so the 20dp
    // and 12dp margins start inside the system-bar area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HeaderRow(onOpenScanner = onOpenScanner, onOpenMore = onOpenMore)
        Spacer(Modifier.height(16.dp))

        // Transcript takes all remaining space above the mic.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // The card gets only values and callbacks. The copy callback trims the transcript and
            // returns early when it is blank. setClipEntry is a suspend call, so it runs in the
            // scope remembered for this composition.
            TranscriptCard(
                modifier = Modifier.fillMaxSize(),
                transcript = transcript,
                isStreaming = isStreamingRecognition,
                isOptimizing = isOptimizingText,
                onClear = { viewModel.clearTranscript() },
                onCopy = {
                    val trimmed = transcript.trim()
                    if (trimmed.isBlank()) return@TranscriptCard
                    scope.launch {
                        clipboard.setClipEntry(ClipData.newPlainText("transcript", trimmed).toClipEntry())
                    }
                },
                onOptimize = { viewModel.optimizeTranscript() },
                onTranscriptChange = { viewModel.setTranscriptTextManually(it) }
            )
        }

        Spacer(Modifier.height(6.dp))

        // Stopping is always allowed while recording. Starting needs an MQTT connection and no
        // streaming recognition in progress. For example, connected while streaming and not
        // recording gives a disabled button.
        MicSection(
            isRecording = isRecording,
            level = level,
            enabled = isRecording || (mqttConnected && !isStreamingRecognition),
            onToggle = {
                if (isRecording) {
                    // Stopping never checks permission. Starting goes straight to the view model
                    // only when permission is already known; otherwise the launcher asks, and its
                    // result callback starts recording.
                    viewModel.toggleRecording()
                } else if (hasPermission) {
                    viewModel.toggleRecording()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        )
    }
}

/**
 * The two buttons sit at the row's edges with SpaceBetween. The title is drawn in the outer Box
 * after the Row, so it stays centered on the full width whatever the button sizes are.
 */
@Composable
private fun HeaderRow(
    onOpenScanner: () -> Unit,
    onOpenMore: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircleIconButton(
                onClick = onOpenScanner,
                contentDescription = "扫码"
            ) { Icon(painter = painterResource(id = R.drawable.qrcode_scan_new), contentDescription = null) }
            Spacer(Modifier.size(38.dp))
            CircleIconButton(
                onClick = onOpenMore,
                contentDescription = "更多"
            ) { Icon(painter = painterResource(id = R.drawable.setting), contentDescription = null) }
        }
        // The title aligns to the Box, not the Row, so its position does not depend on the row's
        // contents. One line with an ellipsis keeps a long title from wrapping.
        Text(
            text = "转录",
            modifier = Modifier.align(Alignment.Center),
            fontWeight = MaterialTheme.typography.titleLarge.fontWeight,
            fontSize = 34.sp,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A 38dp circular surface. When disabled, the click modifier is left off entirely and the content
 * is dimmed to 60%, but the content description is still set.
 */
@Composable
private fun CircleIconButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    contentDescription: String,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier.size(38.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        tonalElevation = 2.dp,
        shadowElevation = 2.dp
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { this.contentDescription = contentDescription }
                .alpha(if (enabled) 1f else 0.6f)
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // Content is drawn in an 18dp box centered in the 38dp circle, whatever the icon's own
            // size is.
            Box(modifier = Modifier.size(18.dp)) {
                content()
            }
        }
    }
}

/**
 * A multi-line TextField with no line limit and transparent indicators in every state, so it
 * blends into the card's surface color. When readOnly is true, the text cannot be edited.
 */
@Composable
private fun TranscriptEditor(
    modifier: Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    readOnly: Boolean
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = readOnly,
        placeholder = {
            Text(
                text = "点击下方按钮开始录音",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        singleLine = false,
        maxLines = Int.MAX_VALUE,
        shape = RoundedCornerShape(20.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )
    )
}

/**
 * The card stacks the editor over the action row and overlays a clear button in the top-end
 * corner. All of these read the same processing flag.
 */
@Composable
private fun TranscriptCard(
    modifier: Modifier,
    transcript: String,
    isStreaming: Boolean,
    isOptimizing: Boolean,
    onClear: () -> Unit,
    onCopy: () -> Unit,
    onOptimize: () -> Unit,
    onTranscriptChange: (String) -> Unit
) {
    // Whitespace alone is no content. The editor still shows the untrimmed transcript.
    val hasContent = transcript.isNotBlank()
    // Processing means either streaming or optimizing. While it is true, the editor is read-only
    // and cannot take focus, the clear button is disabled, and optimize is disabled.
    val processing = isStreaming || isOptimizing
    val focusManager = LocalFocusManager.current
    val transcriptFocusRequester = remember { FocusRequester() }

    // Dismiss the keyboard whenever the processing state changes.
    LaunchedEffect(processing) {
        // Because the effect is keyed on processing, it also runs on first composition, so focus
        // is cleared when the card first appears as well.
        focusManager.clearFocus()
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // With weight 1f, the editor takes all the height that the spacer and the action row
            // leave over.
            TranscriptEditor(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRequester(transcriptFocusRequester)
                    .focusProperties {
                        // No focus while streaming or optimizing.
                        canFocus = !processing
                    },
                value = transcript,
                onValueChange = onTranscriptChange,
                readOnly = processing
            )

            Spacer(Modifier.height(10.dp))

            ActionButtonsRow(
                hasContent = hasContent,
                isStreaming = isStreaming,
                isOptimizing = isOptimizing,
                onCopy = onCopy,
                onOptimize = onOptimize
            )
        }

        // The clear button is drawn after the Column in the same Box, so it sits on top of the
        // editor's corner. It appears only while the text is non-blank.
        if (hasContent) {
            CircleIconButton(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp),
                onClick = onClear,
                contentDescription = "清空",
                enabled = !processing
            ) { Icon(painter = painterResource(id = R.drawable.trash_new), contentDescription = null) }
        }
    }
}

@Composable
private fun ActionButtonsRow(
    hasContent: Boolean,
    isStreaming: Boolean,
    isOptimizing: Boolean,
    onCopy: () -> Unit,
    onOptimize: () -> Unit
) {
    // Optimize needs non-blank text and nothing in progress. Copy needs only non-blank text, so
    // copying stays possible during streaming.
    val canOptimize = hasContent && !isStreaming && !isOptimizing
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        CopyButton(
            enabled = hasContent,
            onClick = onCopy,
            modifier = Modifier.weight(1f)
        )
        // Keying on canOptimize makes Compose throw away and rebuild the button subtree each time
        // this flag flips, so any state remembered inside it starts fresh.
        key(canOptimize) {
            GradientButton(
                text = if (isOptimizing) "优化中..." else "AI 优化",
                enabled = canOptimize,
                onClick = onOptimize,
                modifier = Modifier.weight(1f),
                leadingIcon = {
                    Icon(
                        painter = painterResource(id = R.drawable.ai_new),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(18.dp)
                    )
                }
            )
        }
    }
}

@Composable
private fun CopyButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = enabled) { onClick() }
                .alpha(if (enabled) 1f else 0.7f),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "复制",
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

@Composable
private fun GradientButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable () -> Unit
) {
    // The gradient runs horizontally from ApalPurple on the left to ApalPink on the right, and it
    // is rebuilt on each composition.
    val gradient = Brush.horizontalGradient(
        colors = listOf(ApalPurple, ApalPink)
    )
    // Clipping comes before the background and before clickable, so both the gradient and the
    // press indication follow the 12dp rounded corners.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(gradient)
            .clickable(enabled = enabled) { onClick() }
            .alpha(if (enabled) 1f else 0.7f),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            leadingIcon()
            Spacer(Modifier.size(8.dp))
            Text(
                text = text,
                color = Color.White
            )
        }
    }
}

/**
 * A 96dp circular mic button sits in a 140dp box. Behind it, a ripple disc follows the recording
 * level while recording and shrinks and fades away when recording stops.
 */
@Composable
private fun MicSection(
    isRecording: Boolean,
    level: Double,
    enabled: Boolean,
    onToggle: () -> Unit
) {
    // Spring animations for the recording ripple
    val rippleScale by animateFloatAsState(
        targetValue = if (isRecording) (1f + level.toFloat() * 0.4f) else 0f,
        animationSpec = spring(
            dampingRatio = 0.5f, stiffness = 1500f
        ),
        label = "ripple_scale"
    )
    // A damping ratio of 1 means this spring does not overshoot, so alpha rises to 0.18 and falls
    // to 0 without passing either value.
    val rippleAlpha by animateFloatAsState(
        targetValue = if (isRecording) 0.18f else 0f,
        animationSpec = spring(
            dampingRatio = 1f, stiffness = 400f
        ),
        label = "ripple_alpha"
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(140.dp),
            contentAlignment = Alignment.Center
        ) {
            // The ripple stays in composition until both animated values are close to zero, so the
            // shrink and fade-out finish before it is removed. When idle, nothing is drawn.
            if (rippleScale > 0.01f || rippleAlpha > 0.01f) {
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .graphicsLayer {
                            // The target scale is 1 + level × 0.4 while recording. For example, a
                            // level of 0.5 gives 1.2, so the 120dp disc draws at 144dp. Layer
                            // scaling does not change layout, so the ripple can draw past the
                            // 140dp box. The 0.5 damping ratio makes it overshoot and bounce as
                            // the level changes.
                            scaleX = rippleScale
                            scaleY = rippleScale
                            // Dividing by 0.18 turns the animated alpha into a 0-to-1 layer alpha.
                            // Multiplied by the background's own 0.18, the fully shown ripple ends
                            // at 0.18 opacity.
                            alpha = rippleAlpha / 0.18f
                        }
                        .clip(CircleShape)
                        .background(Color(0xFF33CCCC).copy(alpha = 0.18f))
                )
            }

            // The Surface is always clickable. The enabled check inside the lambda makes a tap do
            // nothing when disabled, and the 0.6 alpha shows that state.
            Surface(
                onClick = { if (enabled) onToggle() },
                modifier = Modifier
                    .size(96.dp)
                    .alpha(if (enabled) 1f else 0.6f),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
                shadowElevation = 10.dp
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and its spoken description switch between stop and start together,
                    // following isRecording.
                    Icon(
                        imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                        contentDescription = if (isRecording) "停止" else "开始",
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }

        // Even at zero height, this spacer adds the column's 4dp spacedBy gap below the mic box.
        Spacer(Modifier.height(0.dp))
    }
}
