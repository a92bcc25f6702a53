package com.veldario.vpn.ui.wing.guest

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay

/**
 * The guest's whole life: the cast member currently living here, the phase
 * it is in, and the pose it wears this frame. [play] moves the stage from one
 * wanted guest to the next.
 */
@Stable
internal class GuestStage {

    var art: GuestArt? by mutableStateOf(null)
        private set

    var phase: GuestPhase by mutableStateOf(GuestPhase.Gone)
        private set

    /** When the current phase's motion completes (screen-frame time). */
    var moveEndsAt: Long = 0L
        private set

    /** Set by the caller while the wing swings; read when a departure starts from Idle. */
    var swinging: Boolean = false

    /** Whether any phase has begun yet; until then a guest may start out seated. */
    private var played = false
    private var phaseStart = 0L
    private var idleStart = 0L
    private var moveReduced = false

    /** Whether the guest was swinging when it began to leave. */
    private var leaveSwinging = false
    private var retreat = false
    private var retreatLift = 0f
    private var retreatLegs = 0f
    private var retreatClip = false

    /**
     * Moves the stage toward [wanted]: sends the current guest off if another
     * one is wanted or it is already leaving, then brings the wanted one in.
     */
    suspend fun play(wanted: GuestSpec?, reduced: Boolean, seatedAtStart: Boolean) {
        // Depart first, unless the wanted guest is already here and staying.
        val current = art
        // A guest leaves when another one (or none) is wanted, or when it is already leaving; a
        // leaving guest finishes its exit even if wanted again.
        if (current != null && (current.spec.countryCode != wanted?.countryCode || phase == GuestPhase.Leaving)) {
            if (phase != GuestPhase.Leaving) beginLeave(reduced)
            // Waits out whatever remains of the exit motion; an exit already past its end skips
            // the delay.
            val remaining = moveEndsAt - withFrameMillis { it }
            if (remaining > 0L) delay(remaining)
            art = null
            phase = GuestPhase.Gone
        }
        if (wanted == null) return
        if (art != null) return // the wanted guest is already here

        val next = GuestCast.art(wanted)
        // A seated start applies only before any phase has begun; later arrivals always climb in.
        if (seatedAtStart && !played) {
            art = next
            begin(GuestPhase.Idle, moveMs = 0L, reduced = reduced)
            return
        }
        // A short pause before the guest climbs in...
        delay(GuestMotion.ARRIVE_DELAY_MS)
        art = next
        val travel = if (reduced) GuestMotion.FADE_MS else GuestMotion.ARRIVE_MS
        begin(GuestPhase.Arriving, moveMs = travel, reduced = reduced)
        delay(travel)
        // ...and the Idle phase begins when the climb ends.
        begin(GuestPhase.Idle, moveMs = 0L, reduced = reduced)
    }

    private suspend fun begin(next: GuestPhase, moveMs: Long, reduced: Boolean) {
        val now = withFrameMillis { it }
        played = true
        phaseStart = now
        moveEndsAt = now + moveMs
        moveReduced = reduced
        // Leaving also reads time since idleStart, so it is set only on entering Idle.
        if (next == GuestPhase.Idle) idleStart = now
        phase = next
    }

    private suspend fun beginLeave(reduced: Boolean) {
        val now = withFrameMillis { it }
        val elapsed = now - phaseStart
        // Only an unreduced climb still under 1120 ms turns back; later or reduced departures play
        // the full exit.
        retreat = !reduced && phase == GuestPhase.Arriving && elapsed < GuestMotion.LANDED_MS
        if (retreat) {
            // Back down from wherever the climb stood when the departure began.
            retreatLift = GuestMotion.arriveLift(elapsed)
            retreatLegs = GuestMotion.arriveLegs(elapsed)
            retreatClip = GuestMotion.arriveClipped(elapsed)
        }
        // The swing flag only matters when leaving from Idle.
        leaveSwinging = phase == GuestPhase.Idle && swinging
        val travel = when {
            reduced -> GuestMotion.FADE_MS
            // A retreat reverses a partial climb, so it runs shorter than a full exit.
            retreat -> GuestMotion.RETREAT_MS
            else -> GuestMotion.LEAVE_MS
        }
        phaseStart = now
        moveEndsAt = now + travel
        moveReduced = reduced
        phase = GuestPhase.Leaving
    }

    fun pose(now: Long, still: Boolean, out: GuestPose) {
        // Clamped so a frame time earlier than the phase start reads as zero elapsed.
        val elapsed = (now - phaseStart).coerceAtLeast(0L)
        when (phase) {
            GuestPhase.Gone -> {
                out.still()
                out.alpha = 0f
            }
            GuestPhase.Arriving -> GuestMotion.arrive(elapsed, out, moveReduced)
            GuestPhase.Idle -> if (still) {
                out.still()
            } else {
                GuestMotion.idle((now - idleStart).coerceAtLeast(0L), out)
            }
            GuestPhase.Leaving -> if (retreat) {
                GuestMotion.retreat(elapsed, out, retreatLift, retreatLegs, retreatClip)
            } else {
                GuestMotion.leave(
                    elapsed,
                    out,
                    moveReduced,
                    (now - idleStart).coerceAtLeast(0L),
                    leaveSwinging,
                )
            }
        }
    }
}
