/*
 * Holds fixed composable UI pieces for one screen as values of a singleton object, so each is
 * built once and every read returns the same lambda. Values with a RowScope receiver fit
 * row-content slots such as Material 3 button bodies; the others fit plain slots such as dialog
 * titles, body text or icons. None takes parameters, and the only state any of them reads is the
 * theme's color scheme.
 */
package com.quadara.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMoreScreen {
  /**
   * The color comes from MaterialTheme when composed, so it follows whichever color scheme is
   * active.
   */
  internal val `lambda$2144583149`: @Composable RowScope.() -> Unit = {
      Text(
        text = "\u6ce8\u9500\u8d26\u53f7",
        color = MaterialTheme.colorScheme.error,
      )
  }

  internal val `lambda$1988602607`: @Composable RowScope.() -> Unit = {
      Text(text = "\u53d6\u6d88")
  }

  internal val `lambda$-216389644`: @Composable () -> Unit = {
      Text(text = "\u786e\u5b9a\u8981\u6ce8\u9500\u8d26\u53f7\uff1f")
  }

  internal val `lambda$-294379915`: @Composable () -> Unit = {
      Text(text = "\u8fd9\u4f1a\u6e05\u9664\u672c\u5730\u7528\u6237\u6570\u636e\u548c\u914d\u7f6e\uff1b\u4e0b\u6b21\u8fdb\u5165\u4f1a\u91cd\u65b0\u6ce8\u518c\u3002")
  }

  /**
   * Uses the same error color as the first text above and differs from it only in its string.
   */
  internal val `lambda$-1384606827`: @Composable RowScope.() -> Unit = {
      Text(
        text = "\u91cd\u7f6e\u8d26\u53f7",
        color = MaterialTheme.colorScheme.error,
      )
  }

  internal val `lambda$454615514`: @Composable () -> Unit = {
      Text(text = "\u66f4\u591a")
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and its content description gives
   * screen readers a label.
   */
  internal val `lambda$1695799930`: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
  }

  internal val `lambda$-1181230111`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = "\u590d\u5236")
  }
}
