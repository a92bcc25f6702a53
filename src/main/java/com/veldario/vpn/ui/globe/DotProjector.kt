package com.veldario.vpn.ui.globe

/**
 * Allocation-free cull + projection of dot buffers into per-shade buckets of
 * view-local coordinates, bounded by a per-frame dot cap.
 */
class DotProjector(private val cap: Int = MAX_DOTS_PER_FRAME) {

    /**
     * Per-shade projected batches as `[x0,y0, x1,y1, …]` view-local Offsets.
     * Growable: each bucket doubles on demand.
     */
    val buckets: Array<FloatArray> = Array(SHADES) { FloatArray(256) }
    val counts: IntArray = IntArray(SHADES)
    var drawn = 0
        private set

    fun reset() { drawn = 0 }
    /**
     * Only zeroes the counts, so grown bucket arrays keep their capacity across frames.
     */
    fun clearBuckets() { counts.fill(0) }

    /** Cull + project one axis's dot buffer into buckets. Returns dots kept for this axis. */
    fun project(
        arr: FloatArray, m: FloatArray, rPx: Float, cx: Float, cy: Float,
        lim2: Float, zMin: Float,
    ): Int {
        val m0 = m[0]; val m1 = m[1]; val m2 = m[2]
        val m3 = m[3]; val m4 = m[4]; val m5 = m[5]
        val m6 = m[6]; val m7 = m[7]; val m8 = m[8]
        var n = 0
        var k = 0
        // The cap is shared across all project() calls until reset(), so later axes may keep no
        // dots.
        while (k < arr.size && drawn < cap) {
            // arr must hold whole x,y,z triples; a trailing partial triple would index past the
            // end.
            val X = arr[k]; val Y = arr[k + 1]; val Z = arr[k + 2]; k += 3
            val z2 = m6 * X + m7 * Y + m8 * Z
            if (z2 <= zMin) continue                       // back / occluded — skipped outright
            val px = (m0 * X + m1 * Y + m2 * Z) * rPx
            val py = (m3 * X + m4 * Y + m5 * Z) * rPx
            if (px * px + py * py > lim2) continue         // off-dome
            // For example, z2 = 0.5 gives 7.995, which becomes shade 7, and z2 = 1.0 gives shade
            // 15. Values outside that range clamp to 0..15.
            val shade = (z2 * 15.99f).toInt().coerceIn(0, SHADES - 1)
            var bb = buckets[shade]
            val ci = counts[shade]
            // A single doubling is enough because each dot adds exactly two floats, for example
            // growing 256 to 512.
            if (ci + 2 > bb.size) { bb = bb.copyOf(bb.size * 2); buckets[shade] = bb }  // growable
            bb[ci] = cx + px; bb[ci + 1] = cy - py; counts[shade] = ci + 2
            n++; drawn++
        }
        return n
    }

    companion object {
        const val SHADES = 16
        /** Default cap on dots projected per frame. */
        const val MAX_DOTS_PER_FRAME = 20_000
        // Depth shade: 0.34f (dimmest) .. 1.0f (front-most bucket).
        fun shadeLevel(i: Int): Float = 0.34f + 0.66f * i / (SHADES - 1)
    }
}
