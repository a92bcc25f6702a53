package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.connect.ThroughputSample
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import kotlin.ranges.coerceAtLeast

/**
 * The best streaming quality tier a sampled throughput history clears, with
 * floors in bytes/sec. Within each [WINDOW] the second-highest reading is
 * used, so a single outlier spike alone doesn't determine the tier.
 */
enum class StreamingTier(val label: Copy?) {
    Unknown(null),
    Low(ReportCopy.streamLow),
    Hd(ReportCopy.streamGoodFor.with("quality" to HxFormat.ltr("1080p"))),
    Uhd(ReportCopy.streamGoodFor.with("quality" to HxFormat.ltr("4K"))),
    ;

    companion object {
        /** Number of most recent samples looked at per window position. */
        const val WINDOW = 12

        /** Minimum samples before a tier is reported at all. */
        const val MIN_SAMPLES = 3

        // bytes/sec
        const val LOW_BYTES_PER_SECOND = 187_500L // ≈1.5Mbps
        const val HD_BYTES_PER_SECOND = 625_000L // ≈5Mbps
        const val UHD_BYTES_PER_SECOND = 3_125_000L // ≈25Mbps

        fun of(samples: List<ThroughputSample>): StreamingTier {
            if (samples.size < MIN_SAMPLES) return Unknown
            // A sliding WINDOW: at every position in [MIN_SAMPLES, n], look at
            // the last-WINDOW samples ending there (or all of what exists so
            // far, for the first few positions) — keep the single highest
            // second-largest value found across all of them.
            var secondHighest = -1L
            // Starting at MIN_SAMPLES means every window holds at least three samples, so index 1
            // always exists. Example: readings 100, 900, 200 form one window sorted as 900, 200,
            // 100, and 200 is taken, so the 900 spike is ignored.
            for (end in MIN_SAMPLES..samples.size) {
                val window = samples.subList(
                    (end - WINDOW).coerceAtLeast(0),
                    end,
                )
                val valuesDescending = window.map { it.downBytesPerSecond }.sortedDescending()
                // index 1 = second-highest; only taken from windows holding
                // at least MIN_SAMPLES samples.
                if (valuesDescending.size >= MIN_SAMPLES && valuesDescending[1] > secondHighest) {
                    // This keeps the maximum across all windows, so the tier reflects the best
                    // sustained stretch rather than the latest one.
                    secondHighest = valuesDescending[1]
                }
            }
            // For example, a second-highest of 700_000 clears HD but not UHD, so the result is Hd.
            return when {
                secondHighest >= UHD_BYTES_PER_SECOND -> Uhd
                secondHighest >= HD_BYTES_PER_SECOND -> Hd
                secondHighest >= LOW_BYTES_PER_SECOND -> Low
                else -> Unknown
            }
        }
    }
}
