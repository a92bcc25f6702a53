/*
 * Drives the globe camera with Compose Animatables: centre() slerps from camA to camB by cam's
 * progress, and turnTo resets both endpoints and replays cam from 0 to 1. Zoom targets come from
 * the angle between TEHRAN and the target city for route framing, or from the field's span for
 * exit framing. play hands this camera to playGlobeCamera inside a coroutine scope.
 */
package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs

@Stable
class GlobeCamera {

    var camA: Vec3 = GlobeCities.HOME
    var camB: Vec3 = GlobeCities.HOME
    val cam = Animatable(1f)
    val zoom = Animatable(1f)
    val probe = Animatable(0f)
    val cand = Animatable(1f)
    val route = Animatable(0f)
    val ret = Animatable(0f)
    val fill = Animatable(0f)
    val block = Animatable(0f)

    fun centre(): Vec3 = GlobeMath.slerp(camA, camB, cam.value.toDouble())

    private fun sep(target: Vec3): Double =
        GlobeMath.angle(GlobeCities.TEHRAN.vec, target)

    fun routeZoom(target: Vec3): Float =
        GlobeMath.routeZoom(sep(target))

    fun exitZoom(code: String, target: Vec3, field: GlobeField?): Float =
        GlobeMath.exitZoom(field?.span(code, target) ?: 0.06)

    /**
     * Returns false for an unknown target city; otherwise true only when the two zooms differ by
     * more than 0.08 (1.50 against 1.45 gives 0.05, so false) and the origin is out of scope at
     * the exit zoom.
     */
    fun canFrame(scene: GlobeScene, field: GlobeField?): Boolean {
        val city = GlobeCities.of(scene.target) ?: return false
        val exit = exitZoom(scene.target!!, city.vec, field)
        return abs(exit - routeZoom(city.vec)) > 0.08f &&
            !GlobeMath.originInScope(sep(city.vec), exit)
    }

    suspend fun frame(scene: GlobeScene, field: GlobeField?, kind: GlobeFrameKind, instant: Boolean) {
        val city = GlobeCities.of(scene.target) ?: return
        val z = when (kind) {
            GlobeFrameKind.Route -> routeZoom(city.vec)
            else -> exitZoom(scene.target!!, city.vec, field)
        }
        go(zoom, z, 800, instant)
    }

    suspend fun play(scene: GlobeScene, field: GlobeField?, framing: GlobeFraming, instant: Boolean): Unit = coroutineScope {
        playGlobeCamera(scene, this@GlobeCamera, instant, framing, field)
    }

    internal suspend fun go(a: Animatable<Float, *>, to: Float, ms: Int, instant: Boolean) {
        if (instant) a.snapTo(to) else a.animateTo(to, tween(ms, easing = inOut))
    }

    internal suspend fun turnTo(to: Vec3, ms: Int, instant: Boolean) {
        // Starting from the current centre lets a turn begun mid-flight carry on without a jump.
        camA = if (instant) to else centre()
        camB = to
        if (instant) cam.snapTo(1f) else {
            cam.snapTo(0f)
            cam.animateTo(1f, tween(ms, easing = inOut))
        }
    }

    companion object {
        val inOut = Easing { GlobeMath.easeInOut(it) }
        val out = Easing { GlobeMath.easeOut(it) }
    }
}
