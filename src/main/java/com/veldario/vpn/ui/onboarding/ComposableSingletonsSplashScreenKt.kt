/*
 * Keeps one shared composable lambda that AnimatedContent calls with each status string, drawing
 * it centred in muted body text.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.design.Hx

internal object ComposableSingletonsSplashScreenKt {
  val statusLine: @Composable() (AnimatedContentScope.(String) -> Unit) = @Composable()
      {
        text ->
        Text(text = text, modifier = Modifier.semantics { liveRegion =
            LiveRegionMode.Polite }, color = Hx.colors.textMuted, textAlign = TextAlign.Center, style
            = Hx.type.body)
      }
}
