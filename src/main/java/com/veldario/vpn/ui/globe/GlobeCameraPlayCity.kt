package com.veldario.vpn.ui.globe

// Turns the camera toward `city`, always animated.
suspend fun GlobeCamera.playCity(city: GlobeCity) {
    // Passes false rather than a caller flag; 1200 ms outlasts playHome's 800.
    turnTo(city.vec, 1200, false)
}
