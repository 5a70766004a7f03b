/*
 * Holds two fixed composable pieces in a singleton object: a back-arrow icon and a row-scoped text
 * for a button-style slot.
 */
package com.quadara.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsQRCodeScannerScreen {
  /**
   * The arrow is auto-mirrored, so it points the other way in right-to-left layouts.
   */
  internal val `lambda$1812151887`: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
  }

  internal val `lambda$108790618`: @Composable RowScope.() -> Unit = {
      Text(text = "\u6388\u6743\u76f8\u673a\u6743\u9650")
  }
}
