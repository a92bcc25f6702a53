package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Fill-leg reveal after a short pause. */
internal suspend fun GlobeCamera.playFillReveal() {
    // Waits 600 ms, then draws over 700 ms, ending about 1.3 s after the call.
    delay(600)
    fill.animateTo(1f, tween(700, easing = GlobeCamera.inOut))
}
