package com.veldario.vpn.ui.globe

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

/**
 * The dot field the globe is made of, decoded from [ASSET].
 *
 * Land dots are split into levels (see [levelDegrees]) so a renderer can thin the
 * field by drawing only the coarser levels. All geometry is unit vectors.
 */
class GlobeField(
    /** Land-dot sets, packed x,y,z per dot, one array per level. */
    val levels: List<FloatArray>,

    /** Dot spacing of each level in degrees; index 0 is the coarsest level. */
    val levelDegrees: FloatArray,

    /** Unit-vector points per two-letter country code. */
    val countries: Map<String, FloatArray>,
) {
    /** Cached results of [span] per country code. */
    private val spans = HashMap<String, Double>()

    /**
     * Counts land dots over all levels; each dot takes three floats.
     */
    val total: Int get() = levels.sumOf { it.size / 3 }

    /**
     * Angle in radians from [city] within which 85 % of the country's points lie,
     * at least 0.01; [DEFAULT_SPAN] for an unknown country.
     */
    fun span(code: String, city: Vec3): Double = synchronized(spans) {
        // The key is the code alone, so the first city passed for a code fixes its span. Unknown
        // codes cache DEFAULT_SPAN too.
        spans.getOrPut(code) {
            val pts = countries[code]
            if (pts == null) {
                DEFAULT_SPAN
            } else {
                val angles = DoubleArray(pts.size / 3) { i ->
                    GlobeMath.angle(Vec3(pts[i * 3].toDouble(), pts[i * 3 + 1].toDouble(), pts[i * 3 + 2].toDouble()), city)
                }
                // The 85 % point is index floor(size × 0.85): 20 points give index 17. An empty
                // list yields null and falls back to 0.05.
                angles.sort()
                (angles.getOrNull((angles.size * 0.85).toInt()) ?: 0.05).coerceAtLeast(0.01)
            }
        }
    }

    companion object {
        const val ASSET = "globe/dots.bin"
        private const val DEFAULT_SPAN = 0.06

        @Volatile
        private var cached: GlobeField? = null

        /** Decodes the bundled asset once and returns the shared field. */
        fun load(): GlobeField = cached ?: synchronized(this) {
            // Second check under the lock, so concurrent first callers decode only once. @Volatile
            // lets the unlocked read see the stored field.
            cached ?: run {
                val stream = GlobeField::class.java.classLoader.getResourceAsStream(ASSET)
                    ?: error("missing $ASSET")
                decode(stream.use { it.readBytes() }).also { cached = it }
            }
        }

        fun peek(): GlobeField? = cached

        /**
         * Reads the "HXG1" format: a latitude-row lattice with one bit per cell marking
         * land, followed by per-country point lists in hundredths of a degree.
         */
        fun decode(bytes: ByteArray): GlobeField {
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // More than 12 bytes are needed: magic 4, step 4, j0 2, rows 2.
            require(bytes.size > 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "HXG1") { "not a globe dot file" }
            b.position(4)
            val step = b.float.toDouble()
            val j0 = b.short.toInt()
            val rows = b.short.toInt()
            // Row lengths are read unsigned, so a row may hold up to 65535 cells.
            val ns = IntArray(rows) { b.short.toInt() and 0xffff }
            val nbits = b.int
            require(nbits == ns.sum()) { "grid size mismatch" }
            val bits = ByteArray((nbits + 7) / 8).also { b.get(it) }
            val lv = Array(5) { FloatList() }
            var bit = 0
            for (r in 0 until rows) {
                // Latitude of the row centre, with j0 rows skipped from the north pole: step 1, j0
                // 0, r 0 gives 89.5°.
                val lat = (90 - (j0 + r + 0.5) * step) * GlobeMath.D2R
                val cl = cos(lat)
                val sl = sin(lat)
                val n = ns[r]
                for (i in 0 until n) {
                    // Bits are packed most significant first within each byte.
                    val on = (bits[bit shr 3].toInt() and (128 ushr (bit and 7))) != 0
                    bit++
                    if (on) {
                        // Cell-centre longitude: with n = 360, cell 0 sits at −179.5°.
                        val lon = (-180 + (i + 0.5) * 360 / n) * GlobeMath.D2R
                        lv[levelOf(r, i)].add(cl * cos(lon), cl * sin(lon), sl)
                    }
                }
            }
            val countries = HashMap<String, FloatArray>()
            val nc = b.get().toInt() and 0xff
            repeat(nc) {
                val code = String(byteArrayOf(b.get(), b.get()), Charsets.US_ASCII)
                // A per-country float that is not used here.
                b.float
                val n = b.int
                val out = FloatArray(n * 3)
                for (i in 0 until n) {
                    // Signed shorts in hundredths reach ±327.67°, enough for ±180. Longitude is
                    // stored before latitude.
                    val lo = b.short / 100.0 * GlobeMath.D2R
                    val la = b.short / 100.0 * GlobeMath.D2R
                    val c = cos(la)
                    out[i * 3] = (c * cos(lo)).toFloat()
                    out[i * 3 + 1] = (c * sin(lo)).toFloat()
                    out[i * 3 + 2] = sin(la).toFloat()
                }
                countries[code] = out
            }
            // Spacings follow levelOf: a 4-cell grid, its 2√2 diagonal fill, a 2-cell grid, √2,
            // then every cell.
            val s = step.toFloat()
            return GlobeField(
                lv.map { it.toArray() },
                floatArrayOf(s * 4f, s * 2.828f, s * 2f, s * 1.414f, s),
                countries,
            )
        }

        /** Level of lattice cell (row [r], column [i]): 0 keeps every fourth cell, 4 the rest. */
        internal fun levelOf(r: Int, i: Int): Int = when {
            (r and 3) == 0 && (i and 3) == 0 -> 0
            (r and 3) == 2 && (i and 3) == 2 -> 1
            (r and 1) == 0 && (i and 1) == 0 -> 2
            (r and 1) == 1 && (i and 1) == 1 -> 3
            else -> 4
        }
    }
}
