package com.veldario.vpn.ui.wing.guest

import kotlin.math.PI
import kotlin.math.cos

// Timings and poses for the guest's visit:
//
//   Arrive   the guest climbs up into view, overshooting and settling on the
//            seat, then swings its tucked legs forward while a sparkle sweeps
//            across.
//   Idle     legs, charm, braids and head swing softly out of phase, the eyes
//            blink, and every 7 s the hand waves hello.
//   Leave    it waves goodbye, tucks its legs and drops out of sight.
//   Retreat  an arrival cut short: legs tuck and the guest sinks back down.
object GuestMotion {

    // Phase durations and delays (ms).
    const val ARRIVE_MS = 1600L
    const val ARRIVE_DELAY_MS = 450L
    const val LEAVE_MS = 1600L
    const val RETREAT_MS = 500L
    const val FADE_MS = 220L

    const val LANDED_MS = 1120L

    // Lift when fully lowered out of sight, and the climb's timing.
    private const val DOWN = 235.2f
    /**
     * The climb runs over the first 1050 ms of the 1600 ms arrival; the legs and the sparkle fill
     * the rest.
     */
    private const val CLIMB_MS = 1050f
    private const val CLIMB_CLIPPED = 0.65f   // climb progress until which the guest is clipped

    // Leg angle when tucked, and leave timings (ms).
    private const val TUCK = -72f
    private const val SWING_IN_MS = 700f
    private const val TUCK_AT = 800L
    private const val HOP_AT = 1000L
    private const val DOWN_CLIPPED_AT = 1150L

    // Keyframe tables hold (progress 0..1, value) pairs.

    // Climb lift: up from below, past the seat, then settling onto it.
    private val climbKeys = floatArrayOf(
        0.0000f, 229.6f, 0.58f, -25.2f, 0.76f, 5.6f, 1.00f, 0f,
    )

    // Idle hello wave over one 7 s cycle: two quick strokes, then rest.
    private val waveKeys = floatArrayOf(
        0.0000f, 0.0f,   0.5800f, 0.0f,   0.6400f, -26.0f, 0.7000f, 7.0f,
        0.7600f, -26.0f, 0.8200f, 7.0f,   0.8800f, 0.0f,   1.0000f, 0.0f,
    )

    // Goodbye wave: two strokes over 900 ms.
    private val byeKeys = floatArrayOf(
        0.0000f, 0.0f,   0.2000f, -28.0f, 0.4000f, 8.0f,
        0.6000f, -28.0f, 0.8000f,  8.0f,   1.0000f, 0.0f,
    )

    // Leave drop: a small hop up, then down out of sight.
    private val downKeys = floatArrayOf(
        0.0000f, 0.0f, 0.2500f, -19.6f, 1.0000f, DOWN,
    )

    private val EaseOut: (Float) -> Float = { t -> easeOut(t) }
    private val EaseIn: (Float) -> Float = { t -> easeIn(t) }
    private val EaseInOut: (Float) -> Float = { t -> easeInOut(t) }

    fun arrive(t: Long, pose: GuestPose, reduced: Boolean) {
        // Every pose function resets first, so nothing carries over from the previous frame or
        // phase.
        pose.still()
        if (reduced) {
            // Reduced motion: just a quick fade-in.
            pose.alpha = (t / 220f).coerceIn(0f, 1f)
            return
        }
        pose.lift = arriveLift(t)
        pose.clip = arriveClipped(t)
        pose.legL = arriveLegs(t)
        pose.legR = pose.legL
        // The sparkle sweeps from 0 to 1 between 700 and 1600 ms; -1 = off.
        pose.sparkle = if (t in 700L..1600L) (t - 700) / 900f else -1f
    }

    fun arriveLift(t: Long): Float =
        keyframes(climbKeys, (t / CLIMB_MS).coerceIn(0f, 1f), EaseOut)

    // Legs swing from tucked to straight with an overshoot, starting at 620 ms.
    fun arriveLegs(t: Long): Float =
        TUCK * (1f - overshoot(((t - (TUCK_AT - 180)) / 500f).coerceIn(0f, 1f)))

    /**
     * Clipped while t < 0.65 × 1050 = 682.5 ms, just past the top of the climb's overshoot at
     * 0.58.
     */
    fun arriveClipped(t: Long): Boolean = t / CLIMB_MS < CLIMB_CLIPPED

    fun idle(t: Long, pose: GuestPose) {
        pose.still()
        swings(t, pose)
        pose.blink = blink(t)
        pose.armWave = idleWave(t)
    }

    // Ambient swings shared by idle and leave.
    private fun swings(t: Long, pose: GuestPose) {
        // Fade the swings in over the first 700 ms.
        val k = easeInOut((t / SWING_IN_MS).coerceIn(0f, 1f))
        // The legs swing out of phase.
        pose.legL = k * swing(t, 1700, -11f, 13f)
        // Offset by 850 ms, half of one 1700 ms pass, so the right leg runs a quarter cycle behind
        // the left.
        pose.legR = k * swing(t + 850, 1700, -11f, 13f)
        pose.charm = k * swing(t, 1300, -9f, 11f)
        pose.braidL = k * swing(t, 2600, -2.5f, 2.5f)
        pose.braidR = k * swing(t + 1300, 2600, -2.5f, 2.5f)
        // A slow, small head sway.
        pose.head = k * swing(t, 5200, -2.2f, 2.4f)
    }

    // After 1.2 s, the hello wave repeats every 7 s.
    private fun idleWave(t: Long): Float {
        val w = t - 1200L
        // Before 1200 ms w is negative and the arm rests. Within each cycle the strokes run from
        // 0.58 to 0.88, which is 4060 to 6160 ms.
        return if (w < 0) 0f else keyframes(waveKeys, (w % 7000L) / 7000f, EaseInOut)
    }

    fun leave(t: Long, pose: GuestPose, reduced: Boolean, idleT: Long, swinging: Boolean) {
        pose.still()
        if (reduced) {
            pose.alpha = 1f - (t / 220f).coerceIn(0f, 1f)
            return
        }
        // When leaving from idle, the idle swings keep going under the goodbye.
        if (swinging) {
            // Driven by the idle clock, not t, so the swings and blink go on without a jump.
            swings(idleT, pose)
            pose.blink = blink(idleT)
        }
        // Tuck the legs between 800 and 1150 ms.
        val tuck = easeIn(((t - TUCK_AT) / 350f).coerceIn(0f, 1f))
        // Blends from the current swing angle towards TUCK. Before 800 ms tuck is 0, so the swing
        // shows unchanged.
        pose.legL = pose.legL + (TUCK - pose.legL) * tuck
        pose.legR = pose.legR + (TUCK - pose.legR) * tuck
        val wave = keyframes(byeKeys, (t / 900f).coerceIn(0f, 1f), EaseInOut)
        // Blend from the idle wave into the goodbye over 180 ms.
        val seedWave = if (swinging) idleWave(idleT - t) else 0f
        pose.armWave = seedWave + (wave - seedWave) * easeInOut((t / 180f).coerceIn(0f, 1f))
        // Drop out of sight from 1000 ms, clipped from 1150 ms.
        pose.lift = keyframes(downKeys, ((t - HOP_AT) / 600f).coerceIn(0f, 1f), EaseIn)
        // Clipping starts at the top of the hop, as the drop begins.
        pose.clip = t >= DOWN_CLIPPED_AT
    }

    // Arrival cut short: tuck the legs from where they were, then sink to DOWN.
    fun retreat(t: Long, pose: GuestPose, fromLift: Float, fromLegs: Float, fromClip: Boolean) {
        pose.still()
        // Legs tuck over the first 150 ms; the sink then runs from 150 to 500 ms, matching
        // RETREAT_MS.
        val tuck = easeOut((t / 150f).coerceIn(0f, 1f))
        pose.legL = fromLegs + (TUCK - fromLegs) * tuck
        pose.legR = pose.legL
        val down = easeIn(((t - 150) / 350f).coerceIn(0f, 1f))
        pose.lift = fromLift + (DOWN - fromLift) * down
        // Once clipped, the guest stays clipped. An arrival already past its clipped part is
        // clipped again from 150 ms.
        pose.clip = fromClip || t >= 150
    }

    // Eased back-and-forth between from and to; each pass takes halfMs.
    fun swing(t: Long, halfMs: Long, from: Float, to: Float): Float {
        // Kotlin's % keeps the dividend's sign, so a negative t gives a negative m; adding one
        // period maps phase into 0..2. For example, swing(850, 1700, -11, 13) has phase 0.5, e =
        // 0.5 and returns 1.
        val m = (t % (halfMs * 2))
        val phase = (m + if (m < 0) halfMs * 2 else 0L).toFloat() / halfMs
        val x = if (phase <= 1f) phase else 2f - phase
        val e = (0.5 - 0.5 * cos(PI * x)).toFloat()
        return from + (to - from) * e
    }

    // Eyes close and reopen over the last 7% of each 4.6 s cycle; 1 = open.
    fun blink(t: Long): Float {
        // Same negative-t wrap as swing. Closing takes 0.025 × 4600 = 115 ms down to 0.08, and
        // reopening takes 207 ms.
        var m = (t % 4600L)
        val p = (m + if (m < 0) 4600L else 0L).toFloat() / 4600f
        return when {
            p < 0.930f -> 1f
            p < 0.955f -> 1f - 0.92f * ((p - 0.930f) / 0.025f)
            else -> 0.08f + 0.92f * ((p - 0.955f) / 0.045f)
        }
    }

    // keys holds (progress, value) pairs; ease shapes each segment.
    fun keyframes(keys: FloatArray, p: Float, ease: (Float) -> Float): Float {
        var i = 0
        // A linear scan for the segment holding p, so keys must be in ascending progress. A p past
        // the last key returns the last value; a p below the first key clamps to the first value.
        while (i + 2 < keys.size && p > keys[i + 2]) i += 2
        if (i + 2 >= keys.size) return keys[keys.size - 1]
        val p0 = keys[i]; val v0 = keys[i + 1]
        val p1 = keys[i + 2]; val v1 = keys[i + 3]
        // Two keys at the same progress make a jump instead of dividing by zero.
        val local = if (p1 == p0) 1f else ((p - p0) / (p1 - p0)).coerceIn(0f, 1f)
        return v0 + (v1 - v0) * ease(local)
    }

    // Quadratic ease-out and ease-in, and a cosine ease-in-out.
    fun easeOut(x: Float): Float = 1f - (1f - x) * (1f - x)
    fun easeIn(x: Float): Float = x * x
    fun easeInOut(x: Float): Float = (0.5 - 0.5 * cos(PI * x)).toFloat()

    // Goes from 0 to 1, passing above 1 before settling (f(0) = 0, f(1) = 1).
    fun overshoot(x: Float): Float {
        val c = 1.9f // overshoot strength
        val a = x - 1.0f
        // With a = x - 1, f(0) = 1 - 2.9 + 1.9 = 0, and the peak is about 1.12 near x = 0.56.
        return 1f + (c + 1f) * a * a * a + c * a * a
    }
}
