package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playZoom(instant: Boolean) {
    // Same target and duration as playZoomFinal; changing one leaves the other.
    go(zoom, 1f, 800, instant)
}
