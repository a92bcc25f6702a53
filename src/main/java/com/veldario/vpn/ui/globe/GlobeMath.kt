package com.veldario.vpn.ui.globe

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Orthographic-projection math for the globe. */
object GlobeMath {
    const val D2R = PI / 180.0
    const val ARC_STEPS = 48

    /** Default zoom ceiling for [exitZoom]. */
    const val PHONE_ZOOM_CAP = 6f

    fun vec(lon: Double, lat: Double): Vec3 {
        val l = lon * D2R
        val p = lat * D2R
        val c = cos(p)
        return Vec3(c * cos(l), c * sin(l), sin(p))
    }

    /**
     * Returns degrees. z is clamped because rounding can push it past ±1, where asin gives NaN.
     */
    fun lonLat(v: Vec3): Pair<Double, Double> =
        Math.atan2(v.y, v.x) / D2R to Math.asin(v.z.coerceIn(-1.0, 1.0)) / D2R

    /**
     * The dot product is clamped because acos of anything past ±1 is NaN.
     */
    fun angle(a: Vec3, b: Vec3): Double =
        Math.acos(a.dot(b).coerceIn(-1.0, 1.0))

    /**
     * Row-major 3×3 rotation for a view centred on (`lon0`, `lat0`): rows are east,
     * north and the view direction.
     */
    fun rotation(lon0: Double, lat0: Double): FloatArray {
        val l = lon0 * D2R
        val p = lat0 * D2R
        val sl = sin(l)
        val cl = cos(l)
        val sp = sin(p)
        val cp = cos(p)
        return floatArrayOf(-sl.toFloat(), cl.toFloat(), 0f, (-sp * cl).toFloat(), (-sp * sl).toFloat(), cp.toFloat(), (cp * cl).toFloat(), (cp * sl).toFloat(), sp.toFloat())
    }

    /** `(cx + r·east, cy − r·north, facing)` — screen y grows downward. */
    fun project(m: FloatArray, p: Vec3, r: Float, cx: Float, cy: Float): Projected = Projected(cx + r * (m[0] * p.x + m[1] * p.y + m[2] * p.z).toFloat(), cy - r * (m[3] * p.x + m[4] * p.y + m[5] * p.z).toFloat(), (m[6] * p.x + m[7] * p.y + m[8] * p.z).toFloat())

    /** Constant-speed spherical interpolation. */
    fun slerp(a: Vec3, b: Vec3, t: Double): Vec3 {
        val om = angle(a, b)
        // Near-equal points would divide by a sin(om) close to zero, so a is returned unchanged.
        if (om < 1e-4) return a
        val so = sin(om)
        val k0 = sin((1 - t) * om) / so
        val k1 = sin(t * om) / so
        return Vec3(a.x * k0 + b.x * k1, a.y * k0 + b.y * k1, a.z * k0 + b.z * k1)
    }

    /** `steps + 1` points along the great circle from `a`, covering fraction `t` of the way to `b`. */
    fun greatCircle(a: Vec3, b: Vec3, t: Double, steps: Int = ARC_STEPS): List<Vec3> = (0..steps).map { k -> slerp(a, b, t * k / steps) }

    /**
     * Per-level alphas for a globe of the given radius: a level fades in as its
     * projected spacing grows past 1.55, and never shows before the level above it.
     */
    fun levelAlphas(levelDegrees: FloatArray, radius: Float): LevelMix {
        val alpha = FloatArray(levelDegrees.size)
        alpha[0] = 1f
        // Effective spacing moves toward each visible level's spacing by its alpha.
        var eff = (levelDegrees[0] * D2R * radius).toFloat()
        for (k in 1 until levelDegrees.size) {
            val sp = (levelDegrees[k] * D2R * radius).toFloat()
            // Alpha ramps from 0 at 1.55 px spacing to 1 at 2.05 px, so 1.8 px gives 0.5. Scaling
            // by the previous alpha keeps a finer level from outshowing a coarser one.
            alpha[k] = ((sp - 1.55f) / 0.5f).coerceIn(0f, 1f) * alpha[k - 1]
            eff += (sp - eff) * alpha[k]
        }
        return LevelMix(alpha, eff)
    }

    /** Dot size in pixels and a luminance factor compensating for rounding the size. */
    fun dotSize(eff: Float, density: Float): Pair<Int, Float> {
        val raw = 0.56f * eff * density
        // The size cap is max(4, 2·density): density 3 allows 6 px.
        val ps = raw.roundToInt().coerceIn(1, maxOf(4, (2 * density).roundToInt()))

        // Raw area over drawn area: raw 1.5 rounds to 2, giving 0.5625, clamped to 0.62.
        val lum = (raw * raw / (ps * ps)).coerceIn(0.62f, 1f)
        return ps to lum
    }

    /**
     * Only points facing more than this project inside r0 of the centre. That is sqrt(1 −
     * (r0/r)²), less a 0.01 margin.
     */
    fun zMin(r: Float, r0: Float): Float = if (r > r0) sqrt(max(0f, 1f - (r0 / r) * (r0 / r))) - 0.01f else 0.02f

    /** Zoom that fits two points `separation` radians apart. */
    fun routeZoom(separation: Double): Float = (0.84 / max(0.05, sin(min(separation, PI / 2)))).toFloat().coerceIn(0.92f, 2.2f)

    /** Zoom that fits a single anchor with the given angular span. */
    fun exitZoom(span: Double, cap: Float = PHONE_ZOOM_CAP): Float = (0.62 / span).toFloat().coerceIn(0.92f, cap)

    fun originInScope(separation: Double, z: Float): Boolean = separation < PI / 2 && sin(separation) * z < 0.9

    /**
     * Cubic ease; both halves give 0.5 at t = 0.5.
     */
    fun easeInOut(t: Float): Float = if (t < 0.5f) 4 * t * t * t else 1 - (-2 * t + 2) * (-2 * t + 2) * (-2 * t + 2) / 2
    fun easeOut(t: Float): Float = 1 - (1 - t) * (1 - t) * (1 - t)
}
