package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// Probe animates in after a short delay.
suspend fun GlobeCamera.playProbe() {
    // The 650 ms wait suspends the caller before the 1500 ms tween starts.
    delay(650)
    probe.animateTo(1f, tween(1500, easing = GlobeCamera.out))
}
