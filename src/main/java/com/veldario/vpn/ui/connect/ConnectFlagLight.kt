package com.veldario.vpn.ui.connect

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.veldario.vpn.ui.design.HxFlagTint
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.globe.GlobeMode
import com.veldario.vpn.ui.globe.GlobeScene

/** Glow diameter as a multiple of the hero wing size. */
private const val SIZE_SHARE = 1.53f

/** Top of the first light, in hero wing sizes. */
private const val FIRST_TOP = 1f

/** Top of the second light, in hero wing sizes. */
private const val SECOND_TOP = 1.57f

/**
 * Reduce motion sets the fade to 0 ms, so the glow appears or disappears at once.
 */
private const val FADE_MS = 1600

/** Gradient-only flag glow. */
@Composable
fun ConnectFlagLight(globe: GlobeScene, policy: MotionPolicy, modifier: Modifier = Modifier) {
    // Keyed on scene identity, not tint-pair identity.
    val tint = remember(globe.mode, globe.target) {
        if (globe.mode == GlobeMode.Connected) HxFlagTint.of(globe.target) else null
    }
    // Keeps the last tint so the glow can fade out once the tint is gone.
    val shown = remember { arrayOfNulls<Pair<Color, Color>>(1) }
    tint?.let { shown[0] = it }
    // Nothing is drawn until a Connected scene has produced a tint at least once.
    val current = shown[0] ?: return
    val level by animateFloatAsState(
        if (tint != null) 1f else 0f,
        tween(if (policy.reduceMotion) 0 else FADE_MS),
        label = "flagLight",
    )
    // Once the fade-out ends, no Canvas is composed.
    if (level <= 0f) return
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier.fillMaxSize()) {
        // A 100 dp hero wing gives a 153 dp glow, so the radius is 76.5 dp.
        val r = (HxSize.heroWing * SIZE_SHARE / 2).toPx()
        drawLight(rtl, r, level, current.first, startSide = true, top = (HxSize.heroWing * FIRST_TOP).toPx())
        drawLight(rtl, r, level, current.second, startSide = false, top = (HxSize.heroWing * SECOND_TOP).toPx())
    }
}

private fun DrawScope.drawLight(
    rtl: Boolean,
    radius: Float,
    level: Float,
    color: Color,
    startSide: Boolean,
    top: Float,
) {
    // Start side is the left edge in LTR and the right edge in RTL, so the centre sits on the edge
    // and half of each glow falls outside the canvas.
    val x = if (startSide == rtl) size.width else 0f
    // Shifting the centre down by the radius puts the top of the circle at top.
    val center = Offset(x, top + radius)
    drawCircle(
        Brush.radialGradient(
            listOf(color.copy(alpha = 0.24f * level), color.copy(alpha = 0f)),
            center = center,
            radius = radius,
        ),
        radius,
        center,
    )
}
