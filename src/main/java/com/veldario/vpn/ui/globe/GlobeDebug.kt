package com.veldario.vpn.ui.globe

import com.veldario.vpn.platform.Log
import java.util.Locale

/**
 * Opt-in timing tally for the globe's base pass. When [enabled], a summary line is logged
 * under the "HxGlobe" tag every 120 frames.
 */
public object GlobeDebug {
    /** Whether the summary line is logged. */
    @Volatile
    var enabled: Boolean = false

    @Volatile
    var lastDots: Int = 0

    @Volatile
    var avgBaseMicros: Double = 0.0

    @Volatile
    var maxBaseMicros: Long = 0L

    @Volatile
    var frames: Long = 0L

    /**
     * Records one drawn frame; the average is an exponential moving average (weight 0.1).
     *
     * @param dots Dots drawn on this frame.
     * @param micros Wall time of the base pass on this frame.
     */
    fun record(dots: Int, micros: Long) {
        lastDots = dots
        // The first frame sets the average to its own time so the average does not climb slowly
        // from zero. After that, an average of 1000 µs and a 2000 µs frame give 1100 µs.
        avgBaseMicros = if (frames == 0L) micros.toDouble() else avgBaseMicros * 0.9 + micros * 0.1
        if (micros > maxBaseMicros) maxBaseMicros = micros
        // This is counted after the average so the first call still sees zero. The summary is
        // logged on frames 120, 240, and so on.
        frames++
        if (enabled && frames % 120L == 0L) Log.i("HxGlobe", line())
    }

    /** The tally so far, as logged. */
    fun line(): String = String.format(
        Locale.ROOT,
        "dots %d · base %.2f ms (max %.2f) · %d frames",
        lastDots, avgBaseMicros / 1000.0, maxBaseMicros / 1000.0, frames,
    )

    /** Reads a system property, or null when it is unset or cannot be read. */
    private fun systemProperty(name: String): String? =
        runCatching { System.getProperty(name) }.getOrNull()
}
