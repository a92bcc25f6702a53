package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Return-leg reveal after a short pause. */
internal suspend fun GlobeCamera.playRetReveal() {
    // Starts 480 ms in, ahead of the fill leg's 600 ms, and uses out easing, not inOut.
    delay(480)
    ret.animateTo(1f, tween(750, easing = GlobeCamera.out))
}
