/*
 * Draws the globe onto a Compose DrawScope in two passes: drawBase paints the sphere disc, the
 * dot-field levels and the target country's fill, and drawOverlay paints arcs, dots, labels and
 * the block cross. Both passes first build a View from the camera and clip to the canvas, and both
 * return without drawing when the canvas has no area. The View holds a rotation matrix from the
 * camera centre, a globe radius of 0.42 of the shorter side times zoom, and r0, half the canvas
 * diagonal. The two DotProjector instances and the Paint are reused across frames, and drawBuckets
 * issues one raw-points draw per non-empty shade bucket.
 */
package com.veldario.vpn.ui.globe

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxColors
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Draws the globe through a [GlobeCamera]: the dot field and the exit country's fill as the
 * base, then the origin, probes, route, return leg, packet and block as the overlay. Every
 * camera track is read while drawing, so an animating track redraws only the canvas. Drawing
 * stays inside the canvas, however far the camera zooms.
 */
class GlobePainter {
    /**
     * Reused for every field level: reset once per frame, then its buckets are cleared before each
     * level.
     */
    private val dots = DotProjector()
    /**
     * A separate projector, so the country fill's buckets never mix with the dot field's.
     */
    private val country = DotProjector()
    /**
     * With a round cap, each raw point is drawn as a round dot whose diameter is the stroke width.
     */
    private val paint = Paint().apply { strokeCap = StrokeCap.Round }

    fun drawBase(
        scope: DrawScope,
        field: GlobeField,
        camera: GlobeCamera,
        scene: GlobeScene,
        colors: HxColors,
        measurer: TextMeasurer,
    ) = scope.clipRect {
        // Used for the frame time handed to GlobeDebug, in microseconds.
        val started = System.nanoTime()
        val view = view(camera) ?: return@clipRect
        drawCircle(colors.surface2, view.r, Offset(view.cx, view.cy))
        // The radius is passed in density-independent units (r divided by density). The result
        // supplies a blend alpha for each level and the effective spacing used for dot size.
        val mix = GlobeMath.levelAlphas(field.levelDegrees, view.r / density)
        val (px, lum) = GlobeMath.dotSize(mix.effectiveSpacing, density)
        val zMin = GlobeMath.zMin(view.r, view.r0)
        dots.reset()
        for (k in field.levels.indices) {
            val alpha = mix.alphas[k]
            // A level with no alpha is skipped before projection, so hidden levels cost nothing.
            if (alpha <= 0f) continue
            dots.clearBuckets()
            dots.project(field.levels[k], view.m, view.r, view.cx, view.cy, view.r0 * view.r0, zMin)
            // A level's shade is scaled by both its blend alpha and the luminance from dotSize.
            drawBuckets(dots, colors.textMuted, alpha * lum, px.toFloat())
        }
        // The exit country lights up as the fill track rises.
        val fill = camera.fill.value
        // The target is trimmed and uppercased before lookup, so " de " finds the "DE" entry. A
        // null target or an unknown code gives null.
        val points = scene.target?.trim()?.uppercase()?.let { field.countries[it] }
        if (fill > 0f && points != null) {
            country.reset()
            country.clearBuckets()
            country.project(points, view.m, view.r, view.cx, view.cy, view.r0 * view.r0, zMin)
            // Country dots are drawn one density unit larger than field dots so they stand out,
            // with alpha equal to the fill track.
            drawBuckets(country, colors.verified, fill, px.toFloat() + density)
        }
        GlobeDebug.record(dots.drawn, (System.nanoTime() - started) / 1_000L)
    }

    fun drawOverlay(
        scope: DrawScope,
        camera: GlobeCamera,
        scene: GlobeScene,
        colors: HxColors,
        measurer: TextMeasurer,
        lang: AppLanguage,
        packet: Float?,
    ) = scope.clipRect {
        val view = view(camera) ?: return@clipRect
        // The origin city is fixed, whatever the scene.
        val origin = GlobeCities.TEHRAN
        val exit = GlobeCities.of(scene.target)
        val label = TextStyle(color = colors.text, fontSize = 11.sp)

        // Probes: one arc per probed country, grown by the probe track, faded by cand.
        val probe = camera.probe.value
        val cand = camera.cand.value
        // Probe arcs need both tracks above 0. A cand of 0 hides them even when the probes are
        // complete.
        if (probe > 0f && cand > 0f) {
            for (c in scene.probes) {
                // Probe codes without a known city are skipped.
                val city = GlobeCities.of(c.code) ?: continue
                drawArc(view, origin.vec, city.vec, probe.toDouble(), colors.working.copy(alpha = cand), 1.5f)
                // The end dot appears only once the probe arc has reached its target.
                if (probe >= 1f) dot(view, city.vec, colors.working.copy(alpha = cand), 3f)
            }
        }

        if (exit != null) {
            // The route out, then the return leg back along it.
            val route = camera.route.value
            if (route > 0f) drawArc(view, origin.vec, exit.vec, route.toDouble(), colors.verified, 2f)
            val ret = camera.ret.value
            if (ret > 0f) {
                // The return leg runs from the exit back to the origin, at half the ret track's
                // alpha, so ret 1 gives alpha 0.5.
                drawArc(view, exit.vec, origin.vec, ret.toDouble(), colors.accent.copy(alpha = 0.5f * ret), 1f)
                val at = dot(view, exit.vec, colors.verified.copy(alpha = ret), 4f)
                // dot returns null for a point on the far side, so the exit label disappears with
                // its dot.
                if (at != null) {
                    val text = GlobeCopy.exit.resolve(lang) + " · " + exit.code + " · " + exit.name.resolve(lang)
                    drawText(measurer, text, Offset(at.x + u(6f), at.y - u(14f)), label.copy(color = label.color.copy(alpha = ret)))
                }
            }
            // The travel packet rides the route while connected.
            if (packet != null && route >= 1f) {
                dot(view, GlobeMath.slerp(origin.vec, exit.vec, packet.toDouble()), colors.accentText, 2.5f)
            }
        }

        val home = dot(view, origin.vec, colors.gold, 3.5f)
        if (home != null) {
            drawText(measurer, GlobeCopy.origin.resolve(lang) + " · " + origin.code, Offset(home.x + u(6f), home.y + u(2f)), label)
        }

        // Block: a cross where the path stopped, with the reason's chip beside it.
        val block = camera.block.value
        if (block > 0f) {
            val first = scene.probes.firstOrNull()?.let { GlobeCities.of(it.code) }
            // For a Blocked mark with a known first probe, the cross sits at the probe fraction
            // along that path, so probe 0.55 puts it 55% of the way. Otherwise it sits on the
            // origin.
            val where = if (scene.mark == GlobeMark.Blocked && first != null) {
                GlobeMath.slerp(origin.vec, first.vec, probe.toDouble())
            } else {
                origin.vec
            }
            val at = project(view, where, 0f)
            // A point on the far side of the globe gets no cross and no chip.
            if (at.facing > 0f) {
                val s = u(5f)
                val ink = colors.alert.copy(alpha = block)
                drawLine(ink, Offset(at.x - s, at.y - s), Offset(at.x + s, at.y + s), u(2f), StrokeCap.Round)
                drawLine(ink, Offset(at.x - s, at.y + s), Offset(at.x + s, at.y - s), u(2f), StrokeCap.Round)
                scene.mark?.let {
                    drawText(measurer, it.chip.resolve(lang), Offset(at.x + u(8f), at.y - u(6f)), label.copy(color = ink))
                }
            }
        }
    }

    /** The camera's projection for this canvas, or null while the canvas is empty. */
    private fun DrawScope.view(camera: GlobeCamera): View? {
        if (size.width <= 0f || size.height <= 0f) return null
        val (lon, lat) = GlobeMath.lonLat(camera.centre())
        // For a 1000 by 800 canvas at zoom 1, r = 800 × 0.42 = 336.
        val r = min(size.width, size.height) * 0.42f * camera.zoom.value
        // For the same canvas, r0 = sqrt(1000² + 800²) / 2 ≈ 640.3.
        val r0 = sqrt(size.width * size.width + size.height * size.height) / 2f
        return View(GlobeMath.rotation(lon, lat), r, r0, size.width / 2f, size.height / 2f)
    }

    private class View(val m: FloatArray, val r: Float, val r0: Float, val cx: Float, val cy: Float)

    /** Projects [v] lifted [lift] radii above the surface. */
    private fun project(view: View, v: Vec3, lift: Float): Projected =
        GlobeMath.project(view.m, v, view.r * (1f + lift), view.cx, view.cy)

    private fun DrawScope.dot(view: View, v: Vec3, color: Color, radius: Float): Projected? {
        val p = project(view, v, 0f)
        if (p.facing <= 0f) return null
        drawCircle(color, u(radius), Offset(p.x, p.y))
        return p
    }

    /** A great-circle arc from [a] covering fraction [t] of the way to [b], bowed off the surface. */
    private fun DrawScope.drawArc(view: View, a: Vec3, b: Vec3, t: Double, color: Color, width: Float) {
        val points = GlobeMath.greatCircle(a, b, t)
        val path = Path()
        var open = false
        points.forEachIndexed { k, v ->
            val lift = 0.12f * sin(PI * t * k / (points.size - 1)).toFloat()
            val p = project(view, v, lift)
            // Points behind the globe break the line.
            if (p.facing <= 0f) {
                open = false
            } else if (open) {
                path.lineTo(p.x, p.y)
            } else {
                path.moveTo(p.x, p.y)
                open = true
            }
        }
        drawPath(path, color, style = Stroke(u(width), cap = StrokeCap.Round))
    }

    private fun DrawScope.drawBuckets(projector: DotProjector, color: Color, alpha: Float, px: Float) {
        // The stroke width sets the dot diameter for every bucket in this call.
        paint.strokeWidth = px
        drawIntoCanvas { canvas ->
            for (i in 0 until DotProjector.SHADES) {
                val n = projector.counts[i]
                if (n == 0) continue
                // Each bucket's alpha is its shade level times the caller's alpha, clamped to the
                // range 0 to 1.
                paint.color = color.copy(alpha = (DotProjector.shadeLevel(i) * alpha).coerceIn(0f, 1f))
                // The bucket is trimmed to its first n entries, because drawRawPoints would
                // otherwise draw every entry in the array.
                canvas.drawRawPoints(PointMode.Points, projector.buckets[i].copyOf(n), paint)
            }
        }
    }
}
