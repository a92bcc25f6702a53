package com.veldario.vpn.ui.wing

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing

/**
 * Timing constants and easing curves for the Veldario wing choreography.
 */
object WingMotion {

    // ── easing curves ───────────────────────────────────────────────────────
    /** Gate aperture — sharp ease-in-out. */
    val gate: Easing = CubicBezierEasing(0.72f, 0f, 0.22f, 1f)

    /** Out-back impact for the "beat" pulse (overshoot then settle). */
    val beat: Easing = CubicBezierEasing(0.30f, 1.4f, 0.50f, 1f)

    /** Spring-like unfold (slight overshoot). */
    val unfold: Easing = CubicBezierEasing(0.34f, 1.30f, 0.50f, 1f)

    /** Generic ease. */
    val ease: Easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

    /** Ease-in. */
    val easeIn: Easing = CubicBezierEasing(0.42f, 0f, 1f, 1f)

    /** Ease-in-out. */
    val easeInOut: Easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

    val emphasized: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val standard: Easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
    val linear: Easing = LinearEasing

    // ── durations (ms) ──────────────────────────────────────────────────────
    const val GATE_MS = 1050
    const val DOOR_FADE_MS = 900
    const val DOOR_FADE_DELAY_MS = 150
    const val BEYOND_MS = 1100
    const val BEYOND_DELAY_MS = 250
    const val RAY_MS = 800
    /**
     * One delay per ray, 120 ms apart; the last ray finishes at 860 + 800 = 1660 ms.
     */
    val RAY_DELAYS_MS = intArrayOf(500, 620, 740, 860)
    const val BEAT_MS = 750
    const val LOOSE_MS = 1900
    const val LOOSE_STAGGER_MS = 140                     // per-feather offset
    // total window the per-feather exit progress spans
    const val LOOSE_TOTAL_MS = LOOSE_MS + 2 * LOOSE_STAGGER_MS // 2180
    // Debounce window for beat re-triggers
    const val BEAT_RETRIGGER_GUARD_MS = 400
    const val UNFOLD_MS = 900
    const val ARM_FADE_MS = 700
    const val TORSO_FADE_DELAY_MS = 850
    const val HEAD_FADE_DELAY_MS = 1000
    const val BODY_FADE_MS = 800
    const val GATE_FADE_DELAY_MS = 150
    const val GATE_FADE_MS = 900
    // Total intro window.
    const val INTRO_TOTAL_MS = HEAD_FADE_DELAY_MS + BODY_FADE_MS + 250 // 2050

    // Idle ambience.
    const val BREATH_MS = 5200
    const val BREATH_DELAY_MS = 1800
    const val BREATH_AMPLITUDE = 1.1f
    const val GROUND_MS = 4400
    const val GROUND_DELAY_MS = 1600
    const val PULSE_MS = 1400
    const val SWEEP_MS = 1800
    const val SWEEP_REST = 0.12f
    const val SHUDDER_MS = 420
    const val SHUDDER_AMPLITUDE = 1.6f
    const val RIPPLE_DELAY_MS = 450
    const val RIPPLE_MS = 900
    const val REDUCED_MS = 160

    const val AMBIENT_FRAME_MS = 33L                    // ≈30fps frame tick

    // ── multi-stop keyframes ────────────────────────────────────────────────

    // Beat keyframes.
    val beatStops = floatArrayOf(0f, .24f, .58f, 1f)
    /**
     * Each value array must match the length of the stops array it is evaluated with.
     */
    val beatSx = floatArrayOf(1f, 1.05f, .98f, 1f)       // slight spread then settle
    val beatSy = floatArrayOf(1f, .88f, 1.06f, 1f)       // compress then recoil
    val beatTy = floatArrayOf(0f, 1.4f, -1.8f, 0f)       // dip then lift

    // Loose feather keyframes.
    val looseStops = floatArrayOf(0f, .30f, .62f, 1f)
    val looseDx = floatArrayOf(0f, 3f, -2f, 2f)
    val looseY = floatArrayOf(0f, 7f, 14f, 23f)
    val looseRot = floatArrayOf(0f, 50f, 100f, 160f)
    val looseAlpha = floatArrayOf(.95f, .9f, .7f, 0f)

    // Horizontal shudder keyframes.
    val shudderStops = floatArrayOf(0f, 0.1904762f, 0.45238096f, 0.71428573f, 1f)
    val shudderX = floatArrayOf(0f, 1f, -1f, .5f, 0f)

    /**
     * Keyframe evaluation. [values] and [stops] must be the same
     * length; [stops] ascending in [0,1]. Each segment is eased by [easing].
     */
    fun keyframes(t: Float, stops: FloatArray, values: FloatArray, easing: Easing): Float {
        if (t <= stops[0]) return values[0]
        if (t >= stops[stops.size - 1]) return values[stops.size - 1]
        var i = 0
        // Stops at size - 2 so i + 1 is always a valid index; with the end clamps above, t lies
        // within stops[i]..stops[i+1].
        while (i < stops.size - 2 && t >= stops[i + 1]) i++
        val span = stops[i + 1] - stops[i]
        // Repeated stops give a zero span; treating local as 1 avoids dividing by zero. Example:
        // beat at t = .41 falls in .24–.58, so local = .5.
        val local = if (span <= 0f) 1f else (t - stops[i]) / span
        val eased = easing.transform(local)
        return values[i] + (values[i + 1] - values[i]) * eased
    }

    /**
     * Bounded alternating tween with the same ease curve in both directions.
     */
    fun alternate(elapsedMs: Long, periodMs: Int, easing: Easing): Float {
        if (elapsedMs <= 0L) return 0f
        // Even legs rise 0→1 and odd legs fall back, so the value never jumps at a period
        // boundary. periodMs must be nonzero or the Long division throws.
        val leg = elapsedMs / periodMs
        val phase = (elapsedMs % periodMs).toFloat() / periodMs
        val eased = easing.transform(phase)
        // Example: period 1000 and elapsed 1500 give leg 1 and phase .5, so the result is 1 -
        // eased(.5).
        return if (leg % 2L == 0L) eased else 1f - eased
    }

    /** Normalized 0..1 progress of a [delay] + [duration] timeline at [now] from [start]. */
    fun progress(now: Long, start: Long, delay: Int, duration: Int): Float {
        // Linear and clamped to 0..1. A zero duration returns 1 once the delay has passed, without
        // dividing.
        val t = (now - start - delay)
        if (t <= 0) return 0f
        if (t >= duration) return 1f
        return t.toFloat() / duration.toFloat()
    }
}
