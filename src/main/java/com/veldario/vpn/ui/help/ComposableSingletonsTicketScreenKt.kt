/*
 * Stores the empty-thread placeholder as a single lambda with a LazyItemScope receiver, so it can
 * only be emitted as an item of a lazy list.
 */
package com.veldario.vpn.ui.help

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace

object ComposableSingletonsTicketScreenKt {
  /**
   * fillMaxWidth makes TextAlign.Center take effect across the full list width. The xl vertical
   * padding sets the line apart from neighbouring items.
   */
  internal val emptyThread:
      @Composable
      LazyItemScope.() -> Unit =
      {
          Text(
              text = text(HelpCopy.threadEmpty),
              style = Hx.type.bodySmall,
              color = Hx.colors.textFaint,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.xl),
          )
      }
}
