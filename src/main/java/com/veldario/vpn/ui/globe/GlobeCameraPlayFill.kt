/*
 * Drives the camera's fill value to 0f through go, as an extension function or as a callable
 * object.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playFill(instant: Boolean) {
    go(fill, 0f, 300, instant)
}

internal class GlobeCameraPlayFill(
    private val camera: GlobeCamera,
    private val instant: Boolean,
) {
    /**
     * This object passes 200 to go, while playFill passes 300.
     */
    suspend operator fun invoke() = camera.go(camera.fill, 0f, 200, instant)
}
