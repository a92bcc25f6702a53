package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSharedScope
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxWordmark
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion
import kotlinx.coroutines.delay

const val SPLASH_ACCOUNT_MS = 3000L
/**
 * Must stay above SPLASH_ACCOUNT_MS; both count from when the splash first composes, and the slow
 * stage waits for the difference.
 */
const val SPLASH_SLOW_MS = 9000L

/**
 * Splash shown while the app starts up.
 *
 * Stages:
 *  - instant: brand, wing and [message].
 *  - 3 s: "loading account" line appears.
 *  - 9 s: the slow-connection line appears.
 */
@Composable
fun SplashScreen(
  modifier: Modifier = Modifier,
  /** Line shown before the account stage; defaults to the preparing copy. */
  message: String? = text(AppCopy.preparing),
) {
  val policy = Hx.motion
  // Read once by the remembered Animatable below, so a later change does not reset or skip the
  // light already running.
  val reduceMotion = policy.reduceMotion || rememberWingReducedMotion()
  // Only moves forward, 0 to 1 to 2; leaving composition and returning restarts at 0 because the
  // effect is keyed on Unit.
  var stage by remember { mutableIntStateOf(0) } // 0 instant, 1 account, 2 slow
  LaunchedEffect(Unit) {
    delay(SPLASH_ACCOUNT_MS)
    stage = 1
    // Waits only the difference (9000 − 3000 = 6000 ms), so the slow line lands 9 s after first
    // composition, not 12 s.
    delay(SPLASH_SLOW_MS - SPLASH_ACCOUNT_MS)
    stage = 2
  }
  // Stage the light so the mark "charges" as it loads instead of sitting
  // dead. With reduced motion it starts fully lit.
  val light = remember { Animatable(if (reduceMotion) 1f else 0f) }
  // Over 800 ms light goes 0 to 1, so the wing's alpha rises from 0.35 to 1.0.
  LaunchedEffect(Unit) {
    // With reduced motion the light starts at 1f, so no animation runs.
    if (light.value < 1f) {
      light.animateTo(
        1f,
        tween(800, easing = VeldarioMotion.emphasizedDecelerate),
      )
    }
  }
  // Null when message is null in stage 0; the line then renders empty until stage 1.
  val status: String? = when (stage) {
    0 -> message
    1 -> text(AppCopy.loadingAccount)
    else -> text(OnboardingCopy.splashSlow)
  }

  Column(
    modifier
      .fillMaxSize()
      .testTag("app_splash")
      .hxPageBackground()
      .padding(HxSpace.gutter),
    verticalArrangement =
      Arrangement.spacedBy(HxSpace.sm, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The wing mark; alpha brightens with [light] so it reads as a mark
    // charging up rather than a spinner.
    WingStage(
      Modifier.graphicsLayer { alpha = 0.35f + 0.65f * light.value },
      HxSize.splashWing + HxSize.splashWing / 2,
      HxTone.Working,
    ) {
      VeldarioWingMark(
        Modifier
          .widthIn(max = HxSize.splashWing)
          .fillMaxWidth()
          .hxSharedBounds("wing", HxSharedScope.Gate),
        state = VeldarioWingState.Preparing,
        reducedMotion = reduceMotion,
      )
    }
    HxWordmark(
      text(AppCopy.appName),
      Modifier.hxRise(2),
    )
    // The swap between loading stages follows the motion policy.
    AnimatedContent(
      targetState = status,
      transitionSpec = {
        com.veldario.vpn.ui.design.VeldarioMotion.statusSwap(policy)
      },
      label = "splashLine",
      modifier = Modifier.hxRise(4),
    ) { line ->
      // Single live region: the status text changing is the only thing to
      // announce.
      if (line != null) {
        Text(
          line,
          Modifier.semantics {
            // Polite waits for current speech to finish instead of interrupting it.
            liveRegion = LiveRegionMode.Polite
          },
          style = MaterialTheme.typography.bodyMedium,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}
