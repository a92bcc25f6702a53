/*
 * Hands the camera's ret value to go with target 0f, 200 and instant.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playRet(instant: Boolean) {
    go(ret, 0f, 200, instant)
}
