/*
 * Hands the camera's cand value to go with target 0f, 450 and the caller's instant flag.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playCand(instant: Boolean) {
    go(cand, 0f, 450, instant)
}
