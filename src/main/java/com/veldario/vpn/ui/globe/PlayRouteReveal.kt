package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Route reveal after a short delay. */
internal suspend fun GlobeCamera.playRouteReveal() {
    // Waits 200 ms before the 800 ms draw, so the reveal ends about 1 s after the call.
    delay(200)
    route.animateTo(1f, tween(800, easing = GlobeCamera.inOut))
}
