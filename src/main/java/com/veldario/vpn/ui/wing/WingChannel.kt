/*
 * Animates one float against a clock the caller supplies; the channel keeps no timer of its own.
 * animateTo takes the current eased value as its new origin, so retargeting mid-flight continues
 * without a jump. value(now) interpolates, and snap ends any animation. Times must be in the same
 * unit as the durations, which is milliseconds.
 */
package com.veldario.vpn.ui.wing

import androidx.compose.animation.core.Easing

internal class WingChannel(initial: Float) {
    private var from = initial
    var target = initial
        private set
    private var start = 0L
    private var delay = 0
    private var duration = 0
    private var easing: Easing = WingMotion.linear

    fun snap(value: Float) {
        from = value; target = value; duration = 0; delay = 0
    }

    fun animateTo(value: Float, now: Long, durationMs: Int, delayMs: Int, easing: Easing) {
        // Repeating a call with the same target does not restart the timing.
        if (value == target) return
        from = value(now); target = value; start = now; duration = durationMs
        delay = delayMs
        this.easing = easing
    }

    /** Eased value at [now]; holds the start value until the delay has passed. */
    fun value(now: Long): Float {
        // Worked example going from 0 to 10 with start 1000, delay 100 and duration 200: at now =
        // 1150, t is 50, and the fraction passed to easing is 0.25.
        if (duration <= 0) return target
        val t = now - start - delay
        if (t <= 0L) return from
        if (t >= duration) return target
        return from + (target - from) * easing.transform(t.toFloat() / duration)
    }

    fun isRunning(now: Long): Boolean =
        duration > 0 && now < start + delay + duration && from != target
}
