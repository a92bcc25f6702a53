package com.veldario.vpn.ui.connection

import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/**
 * A server's latency, graded with a tone and a word.
 */
enum class LatencyGrade(val tone: HxTone, val word: Copy) {
    /** < 250ms. */
    Good(HxTone.Verified, Copy("خوب", "Good")),

    /** 250–600ms. */
    Ok(HxTone.Caution, Copy("متوسط", "OK")),

    /** >= 600ms. */
    Slow(HxTone.Alert, Copy("کند", "Slow")),

    /** Tested and timed out. */
    Unreachable(HxTone.Alert, Copy("در دسترس نیست", "Unreachable")),

    /** Never tested. */
    Unmeasured(HxTone.Idle, Copy("تست نشده", "Not tested")),
    ;

    companion object {
        /** Grade a probe result. `null` or negative = never measured; see [Unmeasured]. */
        fun of(pingMillis: Long?, timedOut: Boolean = false): LatencyGrade = when {
            // A timeout wins over any ping value passed with it.
            timedOut -> Unreachable
            pingMillis == null || pingMillis < 0L -> Unmeasured
            // The bounds are exclusive: 250 grades Ok and 600 grades Slow.
            pingMillis < GOOD_BELOW_MS -> Good
            pingMillis < OK_BELOW_MS -> Ok
            else -> Slow
        }

        /**
         * These are the bounds used in of.
         */
        const val GOOD_BELOW_MS = 250L
        const val OK_BELOW_MS = 600L
    }
}
