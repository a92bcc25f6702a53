/*
 * Eases the candidate layer's value to zero over 450 milliseconds.
 */
package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.tween

/** Candidate layer fades out. */
internal suspend fun GlobeCamera.playCandFade() {
    // Suspends the caller until the fade completes.
    cand.animateTo(0f, tween(450, easing = GlobeCamera.inOut))
}
