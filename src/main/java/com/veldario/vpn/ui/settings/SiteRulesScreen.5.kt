package com.veldario.vpn.ui.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxSurface

// Animated content of the apply bar: the apply button and its status text.
@Composable
private fun AnimatedVisibilityScope.ApplyBarContent(
  canApply: Boolean,
  connected: Boolean,
  onApply: () -> Unit,
) {
  // The surface is applied before navigationBarsPadding, so it extends under the navigation bar
  // while the content sits inset above it.
  Box(
    modifier =
      Modifier.fillMaxWidth()
        .hxSurface(level = HxLevel.High, shape = HxShapes.sheetTop, shadow = true)
        .navigationBarsPadding()
        .testTag("site_rules_apply_bar"),
    contentAlignment = Alignment.Center,
  ) {
    // widthIn caps the column on wide screens, and the Box's centre alignment keeps the capped
    // column centred.
    Column(
      modifier = Modifier.widthIn(max = HxSize.contentMaxWidth).fillMaxWidth()
        .padding(horizontal = HxSpace.gutter, vertical = HxSpace.md),
      verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // When applying is not allowed, the caution message replaces the status text, and the button
      // below is disabled by the same flag.
      if (canApply) {
        // The connection state only changes the wording here, not whether the button is enabled.
        Text(
          text(if (connected) SettingsCopy.appsApplyConnected else SettingsCopy.appsApplyLater),
          color = Hx.colors.textMuted,
          style = Hx.type.caption,
        )
      } else {
        Text(
          text(SiteRulesCopy.emptyOnlyBlocked),
          color = Hx.colors.caution,
          style = Hx.type.caption,
          modifier = Modifier.testTag("site_rules_apply_blocked"),
        )
      }
      HxButton(
        text = text(SiteRulesCopy.apply),
        onClick = onApply,
        icon = HxIcons.check,
        enabled = canApply,
        modifier = Modifier.fillMaxWidth(),
        testTag = "site_rules_apply",
      )
      // Adds a little bottom space, on top of the spacedBy gap and the vertical padding.
      Spacer(Modifier.height(HxSpace.xxs))
    }
  }
}
