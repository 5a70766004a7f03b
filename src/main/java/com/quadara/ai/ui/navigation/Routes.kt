/*
 * Route strings that AppNavigation registers and navigates between.
 */
package com.quadara.ai.ui.navigation

object Routes {
    const val TRANSCRIPTION = "transcription"
    const val MORE = "more"
    const val SCANNER = "scanner"
}
