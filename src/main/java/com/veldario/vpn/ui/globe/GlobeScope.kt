package com.veldario.vpn.ui.globe

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.rememberTextMeasurer
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.rememberLoopPermit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-wide exit globe: a base layer and an overlay layer drawn through one camera,
 * plus a manual exit-vs-route framing toggle while connected. Under reduce-motion,
 * camera poses snap.
 */
@Composable
fun GlobeScope(
    scene: GlobeScene,
    modifier: Modifier = Modifier,
    framing: GlobeFraming = remember { GlobeFraming() },
) {
    // Load the globe field off the main thread when it is not cached yet; a failed
    // load leaves it null. Later compositions peek the cached field synchronously.
    val field by produceState<GlobeField?>(GlobeField.peek()) {
        if (value == null) value = withContext(Dispatchers.IO) { runCatching { GlobeField.load() }.getOrNull() }
    }
    val camera = remember { GlobeCamera() }
    val reduce = Hx.motion.reduceMotion
    // The first settle after mount snaps; later transitions animate.
    val settled = remember { booleanArrayOf(true) }
    // Keying on field != null rather than the field replays the camera once, when the load
    // finishes.
    LaunchedEffect(scene.choreographyKey, field != null, reduce) {
        // The array is a mutable holder that survives recomposition without triggering it, so only
        // the first run after mount is instant.
        val instant = reduce || settled[0]
        settled[0] = false
        camera.play(scene, field, framing, instant = instant)
    }
    // Manual exit-vs-route toggle: keyed on the tap count so only a user toggle replays it,
    // and only while connected.
    LaunchedEffect(framing.taps) {
        // The key starts at zero on mount, so the initial launch is skipped until the user has
        // tapped.
        if (framing.taps > 0 && scene.mode == GlobeMode.Connected) camera.frame(scene, field, framing.kind, reduce)
    }

    // The travel packet loops only while connected and the loop is permitted; otherwise null.
    val live = rememberLoopPermit(scene.mode == GlobeMode.Connected)
    // The transition exists only in this branch, so when live turns false it leaves composition
    // and the packet restarts from 0 when it returns.
    val packet: State<Float>? = if (live) {
        rememberInfiniteTransition(label = "globePacket").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(PACKET_MS, easing = LinearEasing), RepeatMode.Restart),
            label = "packet",
        )
    } else {
        null
    }

    // The framing toggle is offered only when connected and the camera can frame the scene.
    val canFrame = scene.mode == GlobeMode.Connected && camera.canFrame(scene, field)
    val colors = Hx.colors
    val lang = currentLanguage
    val measurer = rememberTextMeasurer(cacheSize = 32)
    val painter = remember { GlobePainter() }

    // The chip offers the framing not currently shown: while framed on the exit, it offers the
    // route.
    val chipLabel = if (framing.kind == GlobeFrameKind.Exit) GlobeCopy.showRoute else GlobeCopy.showExit
    Box(modifier.testTag("globe_scope")) {
        // Base layer below, overlay above; both are hidden from accessibility.
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
            val f = field ?: return@Canvas // nothing to draw until the field is available
            painter.drawBase(this, f, camera, scene, colors, measurer)
        }
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
            // Reading packet.value inside the draw lambda invalidates only drawing on each
            // animation frame, not the composition. A null packet is passed while the loop is off.
            painter.drawOverlay(this, camera, scene, colors, measurer, lang, packet?.value)
        }
        if (canFrame) {
            Text(
                chipLabel.resolve(lang),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = HxSpace.md, bottom = HxSpace.sm)
                    .clip(HxShapes.pill)
                    .background(colors.surface1, HxShapes.pill)
                    .clickable(role = Role.Button) { framing.toggle() }
                    .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
                    .testTag("globe_framing"),
                color = colors.accentText,
                style = Hx.type.caption,
            )
        }
    }
}

/**
 * Scales a density-independent value to pixels, e.g. u(4f) at density 2.75 is 11 px.
 */
internal fun DrawScope.u(v: Float): Float = v * density

/**
 * One full packet pass from 0 to 1 takes 2.3 s, then jumps back to 0.
 */
private const val PACKET_MS = 2300
