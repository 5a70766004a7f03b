/*
 * Shows the user and device ids with copy buttons, the version text, and a reset button guarded by
 * a confirmation dialog. The ids come from MoreViewModel's state flows. The reset goes through the
 * TranscriptionViewModel the caller passes in. After the reset, the screen waits for that model to
 * be ready, then asks MoreViewModel to re-read the ids.
 */
package com.quadara.ai.ui.screens

import android.content.ClipData
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.quadara.ai.ui.viewmodel.MoreViewModel
import com.quadara.ai.ui.viewmodel.TranscriptionViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(
    onNavigateBack: () -> Unit,
    viewModel: TranscriptionViewModel,
    moreViewModel: MoreViewModel = hiltViewModel()
) {
    // Collected as Compose state, so a new value from refresh() recomposes the rows.
    val userId by moreViewModel.userId.collectAsState()
    val deviceId by moreViewModel.deviceId.collectAsState()
    // Plain remember, so the dialog survives recomposition but closes on a configuration change.
    var showResetDialog by remember { mutableStateOf(false) }
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Copying runs in the screen's coroutine scope because the clipboard call suspends; it is
    // cancelled if the screen leaves composition first.
    val copy: (String, String) -> Unit = { label, value ->
        scope.launch { clipboard.setClipEntry(ClipData.newPlainText(label, value).toClipEntry()) }
    }

    if (showResetDialog) {
        // Confirming and dismissing both clear the flag; only the confirm button resets the
        // account.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        viewModel.resetAccount()
                        scope.launch {
                            // Queued behind the reconnect that resetAccount started, so the new
                            // account is stored when the ids are read again.
                            viewModel.ensureReadyAndSubscribed()
                            // Runs only after ensureReadyAndSubscribed returns; if that call
                            // throws, the ids are not refreshed.
                            moreViewModel.refresh()
                        }
                    },
                    content = ComposableSingletonsMoreScreen.`lambda$2144583149`
                )
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }, content = ComposableSingletonsMoreScreen.`lambda$1988602607`)
            },
            title = ComposableSingletonsMoreScreen.`lambda$-216389644`,
            text = ComposableSingletonsMoreScreen.`lambda$-294379915`
        )
    }

    // The Scaffold's inset padding is applied before the screen's own 20 and 12 dp.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsMoreScreen.`lambda$454615514`,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = ComposableSingletonsMoreScreen.`lambda$1695799930`)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each copy takes the id value from the latest recomposition, under a fixed clip
            // label.
            IdRow(label = "用户 ID", value = userId, onCopy = { copy("userId", userId) })
            IdRow(label = "设备 ID", value = deviceId, onCopy = { copy("deviceId", deviceId) })
            // versionText is a plain property, read at each recomposition rather than collected
            // from a flow.
            Text(
                text = moreViewModel.versionText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // With the column's 12 dp spacing on both sides, this leaves 36 dp between the version
            // text and the reset button.
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = { showResetDialog = true },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsMoreScreen.`lambda$-1384606827`
            )
        }
    }
}

/**
 * A label-over-value column that takes the remaining width, with the copy button at the row's end.
 */
@Composable
private fun IdRow(label: String, value: String, onCopy: () -> Unit) {
    // Centered vertically so the button lines up with the two lines of text.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = MaterialTheme.typography.labelMedium)
            // The value is shown in full; a long id wraps within the weighted column.
            Text(text = value, style = MaterialTheme.typography.bodyLarge)
        }
        // The copy icon carries its own description, so the button is announced as 复制.
        IconButton(onClick = onCopy, content = ComposableSingletonsMoreScreen.`lambda$-1181230111`)
    }
}
