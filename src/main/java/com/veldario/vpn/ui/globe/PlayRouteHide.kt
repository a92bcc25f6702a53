package com.veldario.vpn.ui.globe

/** Fade out Route. */
internal suspend fun GlobeCamera.playRouteHide(instant: Boolean) {
    // Targets 0 with 200 as the duration; instant is passed to go unchanged.
    go(route, 0f, 200, instant)
}
