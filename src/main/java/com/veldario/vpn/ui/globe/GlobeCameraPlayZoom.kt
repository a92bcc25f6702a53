/*
 * Drives the camera's zoom value through go: the extension always targets 1f, while the callable
 * class picks its target from the scene and city.
 */
package com.veldario.vpn.ui.globe

suspend fun GlobeCamera.playZoom(instant: Boolean) {
    go(zoom, 1f, 800, instant)
}

internal class GlobeCameraPlayZoom(
    private val camera: GlobeCamera,
    private val scene: GlobeScene,
    private val city: GlobeCity?,
    private val instant: Boolean,
) {
    suspend operator fun invoke() {
        // The target is 1.45f when scene.best is set or city is null, so a null city gives 1.45f
        // even when best is false; otherwise routeZoom(city.vec) picks it.
        val z = if (scene.best || city == null) 1.45f
        else camera.routeZoom(city.vec)
        camera.go(camera.zoom, z, 1000, instant)
    }
}
