/*
 * Wraps one one-second camera turn toward a fixed look point as a callable.
 */
package com.veldario.vpn.ui.globe

internal class GlobeCameraPlayLook(
    private val camera: GlobeCamera,
    private val look: Vec3,
    private val instant: Boolean,
) {
    suspend operator fun invoke() = camera.turnTo(look, 1000, instant)
}
