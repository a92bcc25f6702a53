package com.veldario.vpn.ui.globe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drives the globe camera animations for the scene's current mode. */
private suspend fun CoroutineScope.playGlobeCamera(
    scene: GlobeScene,
    camera: GlobeCamera,
    instant: Boolean,
    framing: GlobeFraming,
    field: GlobeField,
) {
    val exit = GlobeCities.of(scene.target)
    // Idle, Connected and Failed each return from their branch. Only Connecting falls through to
    // the shared launches at the end.
    when (scene.mode) {
        GlobeMode.Idle -> {
            launch { playPart1(camera, instant) }
            launch { playPart2(camera, instant) }
            launch { playPart3(camera, instant) }
            launch { playPart4(camera, instant) }
            launch { playPart5(camera, instant) }
            launch { playPart6(camera, instant) }
            launch { playPart7(camera, instant) }
            return
        }

        GlobeMode.Connecting -> {
            // These snaps run before any Connecting animation is launched. An instant start begins
            // with the probe at 1.
            camera.block.snapTo(0f)
            camera.cand.snapTo(1f)
            camera.probe.snapTo(if (instant) 1f else 0f)
        }

        GlobeMode.Connected -> {
            framing.kind = GlobeFrameKind.Exit
            if (exit == null) {
                launch { playPart14(camera, instant) }
                launch { playPart15(camera, instant) }
                launch { playPart16(camera, instant) }
                launch { playPart17(camera, instant) }
                launch { playPart18(camera, instant) }
                launch { playPart19(camera, instant) }
                return
            }
            val target = camera.routeZoom(exit.vec)
            val settled = camera.exitZoom(scene.target!!, exit.vec, field)
            camera.block.snapTo(0f)
            // The instant path snaps every track to its end value and launches nothing.
            if (instant) {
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
                launch { playPart20(camera, exit) }
                launch { playPart21(camera, target, framing, settled) }
                // A probe already past 0.9 counts as finished, so the route is shown at once
                // instead of running playPart22 from 0.
                if (camera.probe.value > 0.9f) {
                    camera.route.snapTo(1f)
                } else {
                    camera.route.snapTo(0f)
                    launch { playPart22(camera) }
                }
                launch { playPart23(camera) }
                camera.ret.snapTo(0f)
                launch { playPart24(camera) }
                launch { playPart25(camera) }
            }
            return
        }

        GlobeMode.Failed -> {
            launch { playPart26(camera, instant) }
            launch { playPart27(camera, instant) }
            launch { playPart28(camera, instant) }
            // Blocked returns after playPart29, so playPart30 to playPart33 never run for it. When
            // instant, the probe is held at 0.55 rather than snapped to an end.
            if (scene.mark == GlobeMark.Blocked) {
                if (instant) camera.probe.snapTo(0.55f)
                camera.cand.snapTo(1f)
                launch { playPart29(camera, instant) }
                return
            }
            launch { playPart30(camera, instant) }
            launch { playPart31(camera, instant) }
            launch { playPart32(camera, instant) }
            launch { playPart33(instant, camera) }
            return
        }
    }
    // Connecting: look toward the exit city, or the best view when none applies.
    launch { playPart8(camera, instant) }
    launch { playPart9(camera, instant) }
    launch { playPart10(camera, instant) }
    // BEST_LOOK applies when the scene asks for the best view or no exit city is known.
    val look = if (scene.best || exit == null) GlobeCities.BEST_LOOK else exit.vec
    launch { playPart11(camera, look, instant) }
    launch { playPart12(camera, scene, exit, instant) }
    if (!instant) launch { playPart13(camera) }
}
