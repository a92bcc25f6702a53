/*
 * Builds, once per instance, the paths, brushes, strokes and door matrix for the wing-and-gate
 * emblem, all in one shared coordinate space where the gate is centred on x = 0. Feather and loose
 * blades are assembled from WingGeometry control-point arrays by blade; the arm, body, head and
 * gate shapes are parsed from SVG path strings. Each brush takes its extent from WingGeometry
 * bounds or constants, so gradients line up with the shapes they fill.
 */
package com.veldario.vpn.ui.wing

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser

import com.veldario.vpn.platform.scaledAbout

/**
 * Wing and gate artwork, built once per instance: the feather, body and gate paths,
 * their brushes and the strokes used to draw them.
 */
class WingArt {
    /**
     * Starts at the origin, reads the array four floats at a time as (control x, control y, end x,
     * end y) quadratic segments, and closes back to the origin. The size must be a multiple of
     * four: 8 floats give two curves, and an empty array gives a degenerate path.
     */
    private fun blade(p: FloatArray): Path = Path().apply {
        moveTo(0f, 0f)
        var i = 0
        while (i < p.size) { quadraticTo(p[i], p[i + 1], p[i + 2], p[i + 3]); i += 4 }
        close()
    }

    /** One cached [Path] per feather, with its matching gradient [Brush] below. */
    val featherBlades = Array(WingFrame.FEATHERS) { blade(WingGeometry.allFeathers[it].blade) }
    val featherBrushes = Array(WingFrame.FEATHERS) { i ->
        // The gradient runs along the blade, from the hinge to the blade's length.
        val length = WingGeometry.allFeathers[i].bladeLength
        // The gradient lies along +x in the blade's local frame, with the hinge at the origin. For
        // a blade of length 20, the middle stop falls at x = 7.
        Brush.linearGradient(
            0.00f to Color(WingInk.INK_SECONDARY),
            0.35f to Color(WingInk.TEXT_STRONG),
            1.00f to Color(WingInk.WHITE),
            start = Offset.Zero,
            end = Offset(length, 0f),
        )
    }
    val looseBlade = blade(WingGeometry.looseBlade)

    /**
     * The arm, body and head use the same units as the stroke widths below.
     */
    val arm = path("M-0.5 7.2 Q10 -1.6 24.6 -6.6 Q26.4 -6.1 25.2 -4.6 Q12.5 -0.2 1.8 8.6 Q0 8.6 -0.5 7.2 Z")
    val body = path("M0 1.6 C-3.4 6.2 -3.6 13.8 0 20.4 C3.6 13.8 3.4 6.2 0 1.6 Z")
    val head = path("M0 -0.8 C-1.9 0.4 -1.9 3 0 4.4 C1.9 3 1.9 0.4 0 -0.8 Z")

    /**
     * The bounds arrays are read as left, top, right, bottom, the same layout that
     * ellipticalBodyBrush uses.
     */
    val armBrush = run {
        // Horizontal gradient across the arm's x-extent.
        val b = WingGeometry.armBounds
        Brush.linearGradient(listOf(Color(WingInk.TEXT), Color(WingInk.WHITE)),
            start = Offset(b[0], 0f), end = Offset(b[2], 0f))
    }
    val bodyBrush = ellipticalBodyBrush(WingGeometry.bodyBounds)
    val headBrush = ellipticalBodyBrush(WingGeometry.headBounds)

    /**
     * gateInner is closed, while archEcho and archMain have no Z and are meant for stroking. door
     * covers only the left half, from x = -12.8 to 0.
     */
    val gateInner = path("M-12.8 27 L-12.8 -0.5 Q-12.8 -10.6 0 -11.9 Q12.8 -10.6 12.8 -0.5 L12.8 27 Z")
    val archEcho = path("M-14.6 27 L-14.6 -1.1 Q-14.6 -11.7 0 -13.1 Q14.6 -11.7 14.6 -1.1 L14.6 27")
    val archMain = path("M-16.5 27 L-16.5 -1.5 Q-16.5 -12.8 0 -14.2 Q16.5 -12.8 16.5 -1.5 L16.5 27")
    val plinthLeft = path("M-17.6 27.4 L-17.6 24.8 Q-14.5 24 -11.6 24.8 L-11.6 27.4 Z")
    val plinthRight = path("M11.6 27.4 L11.6 24.8 Q14.5 24 17.6 24.8 L17.6 27.4 Z")
    val keystone = path("M0 -15.6 L1.7 -13.9 L0 -12.4 L-1.7 -13.9 Z")
    val door = path("M-12.8 -12 L0 -12 L0 27.2 L-12.8 27.2 Z")

    /**
     * doorBrush and seamBrush both span DOOR_TOP to DOOR_BOTTOM, so the seams line up with the
     * door's vertical gradient.
     */
    val doorBrush = Brush.verticalGradient(
        listOf(Color(WingInk.TEXT_STRONG), Color(WingInk.INK_SECONDARY)), startY = WingGeometry.DOOR_TOP, endY = WingGeometry.DOOR_BOTTOM)
    /**
     * This brush and beyondVerifiedBrush share a centre and radius and differ only in colour, so
     * swapping them leaves the glow in place. The last stop is fully transparent.
     */
    val beyondBrush = Brush.radialGradient(
        0f to Color(WingInk.TEXT_STRONG), 0.55f to Color(WingInk.ACCENT_2),
        1f to Color(WingInk.ACCENT).copy(alpha = 0f), center = Offset(WingGeometry.BEYOND_CX, WingGeometry.BEYOND_GRADIENT_CY), radius = WingGeometry.BEYOND_GRADIENT_R)
    val beyondVerifiedBrush = Brush.radialGradient(
        0f to Color(WingInk.GREEN_LIGHT_CORE), 0.55f to Color(WingInk.GREEN),
        1f to Color(WingInk.GREEN).copy(alpha = 0f), center = Offset(WingGeometry.BEYOND_CX, WingGeometry.BEYOND_GRADIENT_CY), radius = WingGeometry.BEYOND_GRADIENT_R)
    /** The echo seams: a pale top fading down into a translucent cyan. */
    val seamBrush = Brush.verticalGradient(
        0f to Color(0xFFE9FBFF), 0.42f to Color(0xFF8FE0F7),
        1f to Color(WingInk.ACCENT).copy(alpha = 0.9f), startY = WingGeometry.DOOR_TOP, endY = WingGeometry.DOOR_BOTTOM)
    // Radial shadow squashed vertically about its centre into an ellipse.
    val stageShadowBrush = ShaderBrush(
        RadialGradientShader(
            center = Offset(0f, 14f),
            radius = 46f,
            colors = listOf(
                Color(WingInk.STAGE_SHADOW),
                Color(WingInk.STAGE_SHADOW).copy(alpha = 0.28f),
                Color(WingInk.STAGE_SHADOW).copy(alpha = 0f),
            ),
            colorStops = listOf(0f, 0.55f, 1f),
        ).scaledAbout(1f, 0.46f, 0f, 14f)
    )

    /**
     * All four glows share one centre and radius and differ only in core colour.
     */
    val glowCyan = glow(Color(WingInk.KEYSTONE))
    val glowGreen = glow(Color(WingInk.GREEN))
    val glowGold = glow(Color(WingInk.GOLD))
    val glowRed = glow(Color(WingInk.RED))

    /**
     * Alpha falls from 0.55 at the centre to 0.22 at 35 % of GLOW_R (about 1.61 units) and to 0 at
     * the rim.
     */
    private fun glow(core: Color): Brush =
        Brush.radialGradient(
            0f to core.copy(alpha = 0.55f),
            0.35f to core.copy(alpha = 0.22f),
            1f to core.copy(alpha = 0f),
            center = Offset(0f, WingGeometry.KEYSTONE_CY), radius = GLOW_R,
        )

    /**
     * Widths are in path units, so at a typical scale archStroke (1f) is several times thicker
     * than the hairline vane strokes.
     */
    val vaneStroke = Stroke(width = 0.14f)
    val outlineStroke = Stroke(width = 0.16f)
    val rachisStroke = Stroke(width = 0.16f, cap = StrokeCap.Round)
    val echoStroke = Stroke(width = 0.4f, cap = StrokeCap.Round)
    val archStroke = Stroke(width = 1f, cap = StrokeCap.Round)
    val orbitStroke = Stroke(width = 0.27f)
    val keystoneOutlineStroke = Stroke(width = 0.34f)
    val rippleStroke = Stroke(width = 0.28f)
    val dotRingStroke = Stroke(width = 0.16f)

    /** Single matrix instance for the door transform. */
    val doorMatrix = Matrix()

    /** Parses an SVG path `d` string into a [Path]. */
    private fun path(d: String): Path =
        PathParser().parsePathString(d).toPath()

    /**
     * Radial white gradient centred at 35 % of the bounds' height, stretched
     * vertically by h / w into an ellipse.
     */
    private fun ellipticalBodyBrush(b: FloatArray): Brush {
        // Worked example with b = [-2, 0, 2, 10]: w = 4 and h = 10, so the centre is (0, 3.5), the
        // radius is 3.2, and the y factor of 2.5 gives a vertical radius of 8. A zero width would
        // make h / w non-finite.
        val w = b[2] - b[0]
        val h = b[3] - b[1]
        val cx = b[0] + 0.5f * w
        val cy = b[1] + 0.35f * h
        val shader = RadialGradientShader(
            center = Offset(cx, cy),
            radius = 0.8f * w,
            colors = listOf(Color(WingInk.WHITE), Color(WingInk.TEXT)),
        )
        // scaledAbout is given (cx, cy) as the fixed point, so the gradient centre stays put while
        // the gradient is stretched.
        return ShaderBrush(shader.scaledAbout(1f, h / w, cx, cy))
    }

    /**
     * GLOW_R is a compile-time constant, so glow can read it while the instance is still
     * initialising.
     */
    companion object {
        /** Radius of a glow disc. */
        const val GLOW_R = 4.6f
    }
}
