/*
 * Brand colors, used as primary and secondary in ApalTheme.
 */
package com.quadara.ai.ui.theme

import androidx.compose.ui.graphics.Color

val ApalPurple = Color(0xFF7B5CFA)
val ApalPink = Color(0xFFE85D9C)
