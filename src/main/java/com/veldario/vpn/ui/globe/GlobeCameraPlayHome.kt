/*
 * Turns the camera to GlobeCities.HOME with 800 and instant; the extension and the callable class
 * make the same call.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playHome(instant: Boolean) {
    turnTo(GlobeCities.HOME, 800, instant)
}

/** Turns the camera back to home. */
internal class GlobeCameraPlayHome(
    private val camera: GlobeCamera,
    private val instant: Boolean,
) {
    suspend operator fun invoke() = camera.turnTo(GlobeCities.HOME, 800, instant)
}
