package com.veldario.vpn.ui.globe

internal class GlobeCameraPlayFill(
    private val camera: GlobeCamera,
    private val instant: Boolean,
) {
    /**
     * Clears fill over 200 ms, or at once when instant.
     */
    suspend operator fun invoke() = camera.go(camera.fill, 0f, 200, instant)
}
