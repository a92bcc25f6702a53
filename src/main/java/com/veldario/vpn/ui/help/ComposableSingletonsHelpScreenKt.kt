/*
 * Keeps the empty-messages placeholder as one composable lambda field with a ColumnScope receiver,
 * so it can only be placed in a column's content. The body lays out an icon well beside a title
 * and a subtitle.
 */
package com.veldario.vpn.ui.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace

object ComposableSingletonsHelpScreenKt {
  internal val messagesEmpty:
      @Composable
      ColumnScope.() -> Unit =
      {
          Row(
              horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
              verticalAlignment = Alignment.CenterVertically,
          ) {
              HxIconWell(icon = HxIcons.wingMark, tint = Hx.colors.iceSoft, background = Hx.colors.surface2)
              // weight(1f) lets the text column take the row's remaining width after the icon well
              // and the md gap. Unlike the offline card, it sets no vertical spacing between its
              // two texts.
              Column(modifier = Modifier.weight(1f)) {
                  Text(text = text(HelpCopy.messagesEmptyTitle), style = Hx.type.title, color = Hx.colors.textStrong)
                  Text(text = text(HelpCopy.messagesEmptySub), style = Hx.type.bodySmall, color = Hx.colors.textMuted)
              }
          }
      }
}
