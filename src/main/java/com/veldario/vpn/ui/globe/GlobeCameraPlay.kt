/*
 * Starts the globe camera animations for the scene's mode, each launched as its own child
 * coroutine in the caller's scope so they run side by side. Direct snapTo calls run first, in
 * order, and set start values before the launches that follow them. Idle, Connected and Failed
 * return early, while Connecting falls through to the shared look, zoom and probe steps at the
 * end. The instant flag jumps straight to end states.
 */
package com.veldario.vpn.ui.globe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drives the globe camera animations for the scene's current mode. */
internal suspend fun CoroutineScope.playGlobeCamera(
    scene: GlobeScene,
    camera: GlobeCamera,
    instant: Boolean,
    framing: GlobeFraming,
    field: GlobeField?,
) {
    // Connected uses a null exit to fall back to the home view, and Connecting uses it to fall
    // back to BEST_LOOK.
    val exit = GlobeCities.of(scene.target)
    when (scene.mode) {
        GlobeMode.Idle -> {
            launch { camera.playHome(instant) }
            launch { camera.playZoom(instant) }
            launch { camera.resetProbe(instant) }
            launch { camera.playRoute(instant) }
            launch { camera.playRet(instant) }
            launch { camera.playFill(instant) }
            launch { camera.resetBlock(instant) }
            return
        }

        GlobeMode.Connecting -> {
            // The probe starts at 0 so that playProbe at the end can animate it. When instant,
            // playProbe is skipped, so the probe is set to 1 here instead.
            camera.block.snapTo(0f)
            camera.cand.snapTo(1f)
            camera.probe.snapTo(if (instant) 1f else 0f)
        }

        GlobeMode.Connected -> {
            // The frame kind is set before the null check, so it is Exit even when the home view
            // is shown.
            framing.kind = GlobeFrameKind.Exit
            if (exit == null) {
                launch { camera.turnHome(instant) }
                launch { camera.zoomIn(instant) }
                launch { camera.resetProbeAgain(instant) }
                launch { camera.resetRoute(instant) }
                launch { camera.resetRet(instant) }
                launch { camera.resetFill(instant) }
                return
            }
            // routeZoom is only passed to playZoomSettle, while settled is the final zoom in both
            // paths.
            val routeZoom = camera.routeZoom(exit.vec)
            val settled = camera.exitZoom(scene.target!!, exit.vec, field)
            camera.block.snapTo(0f)
            if (instant) {
                // The instant path writes the end state directly: the camera is fixed on the exit,
                // and route, ret and fill are fully shown.
                camera.camA = exit.vec
                camera.camB = exit.vec
                camera.cam.snapTo(1f)
                camera.zoom.snapTo(settled)
                camera.probe.snapTo(0f)
                camera.cand.snapTo(0f)
                camera.route.snapTo(1f)
                camera.ret.snapTo(1f)
                camera.fill.snapTo(1f)
            } else {
                launch { camera.playCity(exit) }
                launch { camera.playZoomSettle(routeZoom, framing, settled) }
                // A probe already past 0.9 counts as finished, so the route is shown at once
                // instead of running playRouteReveal from 0.
                if (camera.probe.value > 0.9f) {
                    camera.route.snapTo(1f)
                } else {
                    camera.route.snapTo(0f)
                    launch { camera.playRouteReveal() }
                }
                launch { camera.playCandFade() }
                // The reveal always starts from 0, whatever value ret had before.
                camera.ret.snapTo(0f)
                launch { camera.playRetReveal() }
                launch { camera.playFillReveal() }
            }
            return
        }

        GlobeMode.Failed -> {
            launch { camera.playRouteHide(instant) }
            launch { camera.playRetHide(instant) }
            launch { camera.playFillHide(instant) }
            // Blocked returns after playBlockShow, so the steps after it never run for it. When
            // instant, the probe is held at 0.55 rather than snapped to an end.
            if (scene.mark == GlobeMark.Blocked) {
                if (instant) camera.probe.snapTo(0.55f)
                camera.cand.snapTo(1f)
                launch { camera.playBlockShow(instant) }
                return
            }
            launch { GlobeCameraPlayHome(camera, instant)() }
            launch { camera.playZoomFinal(instant) }
            launch { camera.playCand(instant) }
            launch { camera.showBlock(instant) }
            return
        }
    }
    // Connecting: look toward the exit city, or the best view when none applies.
    launch { camera.resetRouteQuick(instant) }
    launch { camera.playStep(instant) }
    launch { GlobeCameraPlayFill(camera, instant)() }
    // With scene.best true, BEST_LOOK is used even when an exit city is known.
    val look = if (scene.best || exit == null) GlobeCities.BEST_LOOK else exit.vec
    launch { GlobeCameraPlayLook(camera, look, instant)() }
    launch { GlobeCameraPlayZoom(camera, scene, exit, instant)() }
    if (!instant) launch { camera.playProbe() }
}
