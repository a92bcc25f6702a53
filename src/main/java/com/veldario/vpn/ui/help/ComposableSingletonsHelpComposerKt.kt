/*
 * Holds two composable content lambdas as fields of one object, so each is a single instance
 * shared by every caller. The receiver type limits where each can be passed: the banner needs an
 * AnimatedVisibilityScope and the card a ColumnScope. Neither body uses any member of its
 * receiver.
 */
package com.veldario.vpn.ui.help

import androidx.compose.animation.AnimatedVisibilityScope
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
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone

object ComposableSingletonsHelpComposerKt {
  /**
   * Shows the failure copy in the Alert tone, while the offline card below uses Caution. It sets
   * the tag "help_failed" so tests can look it up.
   */
  internal val failedBanner:
      @Composable
      AnimatedVisibilityScope.() -> Unit =
      {
          HxBanner(
              title = text(HelpCopy.failedTitle),
              message = text(HelpCopy.failedSub),
              tone = HxTone.Alert,
              testTag = "help_failed",
          )
      }

  internal val offlineCard:
      @Composable
      ColumnScope.() -> Unit =
      {
          Row(
              horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
              verticalAlignment = Alignment.CenterVertically,
          ) {
              HxIconWell(
                  icon = HxIcons.offline,
                  tint = Hx.colors.caution,
                  background = Hx.colors.cautionSoft,
              )
              // Inside the Row, weight(1f) gives this column all the width left after the icon
              // well and the md gap. Longer copy then wraps here instead of squeezing the icon.
              Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
                  HxStatusPill(text = text(HelpCopy.queuedTitle), tone = HxTone.Caution, pulsing = true)
                  Text(text = text(HelpCopy.queuedSub), style = Hx.type.bodySmall, color = Hx.colors.textMuted)
              }
          }
      }
}
