package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.tween
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Settle camera zoom for the visited block. The zoom eases to `zr` (root zoom).
 * For Exit framing, when `ze` (exit zoom) differs noticeably, it then eases on
 * to `ze` after a short delay.
 */
internal suspend fun GlobeCamera.playZoomSettle(zr: Float, framing: GlobeFraming, ze: Float) {
    // Always eases to zr first, over 1200 ms; the exit step below starts only after this call
    // returns.
    zoom.animateTo(zr, tween(1200, easing = GlobeCamera.inOut))
    // Gaps of 0.05 or less are skipped, so zr 1.0 and ze 1.04 leaves zoom at 1.0.
    if (framing.kind == GlobeFrameKind.Exit && abs(ze - zr) > 0.05f) {
        delay(350)
        zoom.animateTo(ze, tween(1400, easing = GlobeCamera.inOut))
    }
}
