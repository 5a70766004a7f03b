/*
 * Builds the Compose navigation graph, which starts at the transcription screen and pushes the
 * more and scanner screens from it. Both pushed screens get the TranscriptionViewModel scoped to
 * the transcription back-stack entry, so they share its single instance. Scanned QR text is passed
 * into that view model before navigation pops back.
 */
package com.quadara.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quadara.ai.ui.screens.MoreScreen
import com.quadara.ai.ui.screens.QRCodeScannerScreen
import com.quadara.ai.ui.screens.TranscriptionScreen
import com.quadara.ai.ui.viewmodel.TranscriptionViewModel

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    
    NavHost(
        navController = navController,
        startDestination = Routes.TRANSCRIPTION
    ) {
        composable(Routes.TRANSCRIPTION) {
            TranscriptionScreen(
                onOpenMore = { navController.navigate(Routes.MORE) },
                onOpenScanner = { navController.navigate(Routes.SCANNER) }
            )
        }
        
        composable(Routes.MORE) { backStackEntry ->
            val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(Routes.TRANSCRIPTION) }
            val viewModel = hiltViewModel<TranscriptionViewModel>(parentEntry)
            
            MoreScreen(
                onNavigateBack = { navController.popBackStack() },
                viewModel = viewModel
            )
        }
        
        composable(Routes.SCANNER) { backStackEntry ->
            val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(Routes.TRANSCRIPTION) }
            val viewModel = hiltViewModel<TranscriptionViewModel>(parentEntry)
            
            QRCodeScannerScreen(
                onNavigateBack = { navController.popBackStack() },
                onCodeScanned = { qrText ->
                    viewModel.onScannedQr(qrText)
                    navController.popBackStack()
                }
            )
        }
    }
}
