/*
 * Hands the camera's zoom value to go with target 1f, 800 and instant, the same call as playZoom.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playZoomFinal(instant: Boolean) {
    go(zoom, 1f, 800, instant)
}
