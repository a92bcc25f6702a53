/*
 * Holds one shared lambda that fills a FlowRow with a legend entry for each tone, pairing an
 * HxTone with its onboarding label.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxTone

internal object ComposableSingletonsTutorialScreenKt {
  val toneLegend: @Composable() (FlowRowScope.() -> Unit) = @Composable()
      {
        // Entries appear in this order, and FlowRow wraps them onto new lines when the width runs
        // out.
        ToneLegendItem(HxTone.Idle, text(OnboardingCopy.toneReady))
        ToneLegendItem(HxTone.Working, text(OnboardingCopy.toneWorking))
        ToneLegendItem(HxTone.Verified, text(OnboardingCopy.toneVerified))
        ToneLegendItem(HxTone.Caution, text(OnboardingCopy.toneRestoring))
        ToneLegendItem(HxTone.Alert, text(OnboardingCopy.toneNeedsYou))
      }
}
