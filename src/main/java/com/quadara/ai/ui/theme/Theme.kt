/*
 * Wraps content in MaterialTheme, picking the dark or light scheme from darkTheme, which defaults
 * to the system setting. Only primary and secondary are set, to the brand colors.
 */
package com.quadara.ai.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun ApalTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = ApalPurple, secondary = ApalPink)
        } else {
            lightColorScheme(primary = ApalPurple, secondary = ApalPink)
        },
        content = content
    )
}
