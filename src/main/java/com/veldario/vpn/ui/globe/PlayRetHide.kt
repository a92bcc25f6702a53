package com.veldario.vpn.ui.globe

/** Fade out the current return-leg trail. */
internal suspend fun GlobeCamera.playRetHide(instant: Boolean) {
    // Targets 0 with 200 as the duration; instant is passed to go unchanged.
    go(ret, 0f, 200, instant)
}
