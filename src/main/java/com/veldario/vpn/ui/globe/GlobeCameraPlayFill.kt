package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playFill(instant: Boolean) {
    // Drives fill to 0 over 300 ms, matching playRoute's duration.
    go(fill, 0f, 300, instant)
}
