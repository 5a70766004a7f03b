/*
 * Hosts the app's Compose UI, drawing edge to edge, with AppNavigation inside ApalTheme.
 */
package com.quadara.ai

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.quadara.ai.ui.navigation.AppNavigation
import com.quadara.ai.ui.theme.ApalTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first, because the base onCreate sets up the saved-state holder that Hilt
        // ViewModels use.
        super.onCreate(savedInstanceState)
        // The screens pad for the system bars themselves.
        enableEdgeToEdge()
        setContent {
            ApalTheme {
                AppNavigation()
            }
        }
    }
}
