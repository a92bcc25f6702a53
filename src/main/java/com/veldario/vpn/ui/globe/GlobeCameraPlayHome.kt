package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playHome(instant: Boolean) {
    // Same turnTo as playCity, but 800 ms and the caller's instant flag.
    turnTo(GlobeCities.HOME, 800, instant)
}
