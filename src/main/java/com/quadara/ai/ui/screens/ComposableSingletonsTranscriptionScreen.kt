/*
 * Holds fixed composable pieces in a singleton object, so each lambda is created once and reused
 * on every read. The RowScope values carry plain text for row-content slots such as dialog
 * buttons. The no-receiver values carry single texts or icons for title, body or icon slots. The
 * icons here set no content description, and one icon also fixes its own size and tint.
 */
package com.quadara.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsTranscriptionScreen {
  /**
   * Each RowScope value in this object holds a single Text, with no color or style of its own.
   */
  internal val `lambda$278445257`: @Composable RowScope.() -> Unit = {
      Text(text = "\u786e\u5b9a")
  }

  internal val `lambda$-2014445603`: @Composable () -> Unit = {
      Text(text = "\u63d0\u793a")
  }

  internal val `lambda$-618381661`: @Composable RowScope.() -> Unit = {
      Text(text = "\u786e\u8ba4")
  }

  internal val `lambda$-754262497`: @Composable RowScope.() -> Unit = {
      Text(text = "\u53d6\u6d88")
  }

  internal val `lambda$-1962792177`: @Composable () -> Unit = {
      Text(text = "\u786e\u8ba4\u767b\u5f55\u684c\u9762\u7aef")
  }

  /**
   * A null content description leaves this icon, like the other icons in this object, without a
   * spoken label.
   */
  internal val `lambda$-1186642437`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.QrCodeScanner, contentDescription = null)
  }

  internal val `lambda$1075138482`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
  }

  internal val `lambda$899061671`: @Composable () -> Unit = {
      Text(text = "\u70b9\u51fb\u9ea6\u514b\u98ce\uff0c\u5f00\u59cb\u5f55\u97f3...")
  }

  internal val `lambda$2128503832`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.Close, contentDescription = null)
  }

  /**
   * The 18 dp size and white tint override the icon's default size and inherited content color, so
   * it stays white on any container.
   */
  internal val `lambda$-192462349`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Filled.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White,
      )
  }
}
