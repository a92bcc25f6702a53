/*
 * Hands the camera's route value to go with target 0f, 300 and instant.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playRoute(instant: Boolean) {
    go(route, 0f, 300, instant)
}
