package com.veldario.vpn.ui.globe

/** Fade in Block. */
internal suspend fun GlobeCamera.playBlockShow(instant: Boolean) {
    // Targets 1, unlike the hides, which all target 0; duration 200 and instant go to go.
    go(block, 1f, 200, instant)
}
