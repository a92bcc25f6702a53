package com.veldario.vpn.ui.wing

import kotlin.math.tan

/**
 * Animation model for the Veldario wing.
 *
 * Every channel eases independently toward a per-pose target over [WingMotion] curves,
 * so state changes are interruptible: re-targeting a channel picks up from its current value.
 *
 * [frame] derives the full frame snapshot; [needsFrames] tells whether anything is still moving.
 */
class WingAnimator {

    // --- Inputs -----------------------------------------------------------------
    var state: VeldarioWingState? = null
        private set
    var reducedMotion: Boolean = false
        private set
    var accent: WingAccent = WingAccent.State
        private set

    // --- Eased channels (all state→pose) ----------------------------------------
    private val open = WingChannel(0f)
    private val ajar = WingChannel(0f)
    private val ajarLevel = WingChannel(0f)
    private val ajarAmp = WingChannel(0f)
    private val doorFade = WingChannel(0f)
    private val beyond = WingChannel(0f)
    private val rays = Array(4) { WingChannel(0f) }
    private val gold = WingChannel(0f)
    private val red = WingChannel(0f)
    private val green = WingChannel(0f)
    private val dim = WingChannel(0f)
    private val lock = WingChannel(0f)
    private val hollow = WingChannel(0f)
    private val dots = WingChannel(0f)
    private val pulse = WingChannel(0f)
    private val breath = WingChannel(1f)
    /**
     * hasTransients only sees channels listed here. A new channel must be added to this array or
     * its easing can stop without a redraw.
     */
    private val channels = arrayOf(
        open, ajar, ajarLevel, ajarAmp, doorFade, beyond,
        rays[0], rays[1], rays[2], rays[3],
        gold, red, green, dim, lock, hollow, dots, pulse, breath,
    )

    // --- Event triggers (fire once, render a finite window) ---------------------
    /** Start of the one-shot intro unfold; [NEVER] when not playing. */
    private var introStart = NEVER
    val introPlaying: Boolean get() = introStart != NEVER

    /** Timeline origin; [rebase] shifts the intro and ambient clocks by the span since it. */
    private var origin = 0L

    /** Ambient clock for unbounded loops (breath/pulse/sweep), rebased on resume. */
    private var epoch = 0L
    var beatStart = NEVER   // recoil beat
        private set

    var shudderStart = NEVER // Failed entry
        private set
    private var rippleStart = NEVER  // Connected-arrival ring

    // --- Routes -----------------------------------------------------------------
    private var routeCount = 0
    private var routeIndex = 0

    /**
     * Apply new animation inputs (a pose change, accent change, reduced-motion change, or all
     * three together) at [now]. The first call snaps to the pose and, when [playIntro] is true
     * and motion isn't reduced, starts the one-shot intro unfold. Later calls retarget the
     * channels. Returns true when the targets changed, i.e. a redraw is due; no-ops on equality.
     */
    fun update(
        newState: VeldarioWingState,
        now: Long,
        reduced: Boolean,
        playIntro: Boolean = false,
        accent: WingAccent = WingAccent.State,
    ): Boolean {
        val prev = state
        if (prev == null) {
            state = newState
            reducedMotion = reduced
            this.accent = accent
            snapTo(WingPose.of(newState, accent))
            origin = now
            epoch = now
            if (playIntro && !reduced) {
                introStart = now
                // The ambient clock starts 1800 ms after the intro, so the breath, pulse and sweep
                // loops begin with the intro offset already applied. Until then `now - epoch` is
                // negative.
                epoch = now + 1_800L
            }
            return true
        }
        if (prev == newState && reduced == reducedMotion && accent == this.accent) {
            return false
        }
        // Set when reduced motion or accent changes. Used below to skip one-shots when the wing
        // state itself is unchanged.
        val accentChanged = reduced != reducedMotion || accent != this.accent
        reducedMotion = reduced
        this.accent = accent
        state = newState
        val target = WingPose.of(newState, accent)

        // Reduced motion clears every pending one-shot. Then all channels ease linearly over 160
        // ms, whatever curves they had before.
        if (reduced) {
            introStart = NEVER
            beatStart = NEVER
            shudderStart = NEVER
            rippleStart = NEVER
            retargetReduced(target, now)
            return true
        }
        // A reduced-motion or accent change alone (same wing state) must not retrigger the
        // transition one-shots, so retarget here and bail before them.
        if (accentChanged && prev == newState) {
            retarget(target, now)
            return true
        }
        retarget(target, now)

        // Transient one-shots keyed off the transition.
        if (newState == VeldarioWingState.Failed) {
            shudderStart = now
        } else if (beatsOnTransition(prev, newState)
            && (beatStart == NEVER || now - beatStart >= WingMotion.BEAT_RETRIGGER_GUARD_MS)
        ) {
            beatStart = now
        }
        if (newState == VeldarioWingState.Connected && prev != VeldarioWingState.Connected) {
            // The ripple is scheduled 450 ms ahead. hasTransients counts the negative wait as
            // active, so frames keep coming until it starts. frame() ignores it until `now >=
            // rippleStart`.
            rippleStart = now + WingMotion.RIPPLE_DELAY_MS // answers the arrival beat
        }
        return true
    }

    /** Shift the intro and ambient clocks forward by the span since the last [origin]. */
    fun rebase(now: Long) {
        val delta = now - origin
        origin = now
        // Only the intro and ambient clocks shift. Beat, shudder and ripple keep their absolute
        // start times.
        if (introStart != NEVER) introStart += delta
        epoch += delta
    }

    fun setRoutes(count: Int, index: Int) {
        // Example: count 12 → 8, index 9 → 7. With count 0, index is pinned to 0.
        routeCount = count.coerceIn(0, WingGeometry.DOTS_MAX)
        routeIndex = index.coerceIn(0, (routeCount - 1).coerceAtLeast(0))
    }

    // --- Scheduling -------------------------------------------------------------
    /** True while a pose loop (breath/pulse/open-door sway) is allowed to run. */
    val ambientActive: Boolean get() = !reducedMotion &&
        (breath.target > 0f || pulse.target > 0f || ajar.target > 0f)

    /** True while any channel or timed one-shot is still easing/animating at [now]. */
    fun hasTransients(now: Long): Boolean {
        if (channels.any { it.isRunning(now) }) return true
        if (introStart != NEVER && now - introStart < WingMotion.INTRO_TOTAL_MS) return true
        // maxOf(750, 2180) is 2180. That is the beat scale (750 ms) or the last loose feather (280
        // ms stagger + 1900 ms tumble), whichever ends later.
        if (beatStart != NEVER && now - beatStart < maxOf(WingMotion.BEAT_MS, WingMotion.LOOSE_TOTAL_MS)) return true
        if (shudderStart != NEVER && now - shudderStart < WingMotion.SHUDDER_MS) return true
        if (rippleStart != NEVER && now - rippleStart < WingMotion.RIPPLE_MS) return true
        return false
    }

    /** Whether the renderer must keep scheduling frames. */
    fun needsFrames(now: Long): Boolean = ambientActive || hasTransients(now)

    /** Composite opacity: a fully dimmed pose fades to 0.58. */
    fun compositeAlpha(now: Long): Float = 1f - 0.42f * dim.value(now)

    // --- Frame derivation -------------------------------------------------------
    /** Fill [out] with the animated snapshot at [now]. */
    fun frame(now: Long, out: WingFrame) {
        val reduced = reducedMotion

        // Intro unfold (feather/body stagger); a sentinel sets an unreachable t → settled defaults.
        val introActive = introStart != NEVER && now - introStart < 2_150L
        val introT = if (introActive) now - introStart else Long.MAX_VALUE / 4
        if (!introActive) introStart = NEVER
        val feathers = WingGeometry.allFeathers
        // out's feather arrays and WingGeometry.allFeathers must each hold at least 27 entries.
        for (i in 0 until WingFrame.FEATHERS) {
            if (!introActive) {
                out.featherRotation[i] = 0f
                out.featherScale[i] = 1f
                out.featherAlpha[i] = 1f
            } else {
                val prog = WingMotion.progress(introT, 0L, feathers[i].order, WingMotion.UNFOLD_MS)
                // Progress ≤ 0 is a hard 0 so the feather stays fully folded.
                val eased = if (prog <= 0f) 0f else WingMotion.unfold.transform(prog)
                // A folded feather is rotated 34° at half scale. At eased = 1 it sits at 0° and
                // full scale.
                out.featherRotation[i] = 34f * (1f - eased)
                out.featherScale[i] = 0.5f + 0.5f * eased
                out.featherAlpha[i] = eased.coerceIn(0f, 1f)
            }
        }
        out.armAlpha = if (introActive) WingMotion.ease.transform(WingMotion.progress(introT, 0L, 0, WingMotion.ARM_FADE_MS)) else 1f
        out.torsoAlpha = if (introActive) WingMotion.ease.transform(WingMotion.progress(introT, 0L, WingMotion.TORSO_FADE_DELAY_MS, WingMotion.BODY_FADE_MS)) else 1f
        out.headAlpha = if (introActive) WingMotion.ease.transform(WingMotion.progress(introT, 0L, WingMotion.HEAD_FADE_DELAY_MS, WingMotion.BODY_FADE_MS)) else 1f
        out.gateAlpha = if (introActive) WingMotion.ease.transform(WingMotion.progress(introT, 0L, WingMotion.GATE_FADE_DELAY_MS, WingMotion.GATE_FADE_MS)) else 1f
        out.stageAlpha = out.gateAlpha

        // Ambient loops. An out-of-phase off-grid period makes the three streams feel
        // independent over time while each stays bounded.
        val breathAmp = breath.value(now)
        val breathOscillation = if (reduced) 0f else WingMotion.alternate(now - epoch, WingMotion.BREATH_MS, WingMotion.easeInOut)
        val structuralPhase = if (reduced) 0f else WingMotion.alternate(now - epoch + 200L, WingMotion.GROUND_MS, WingMotion.easeInOut)
        // Reduced motion fixes busyPhase at 0.5. That makes the ajar sway term `(busyPhase - 0.5)
        // * 2` zero.
        val busyPhase = if (reduced) 0.5f else WingMotion.alternate(now - epoch + 1_800L, WingMotion.PULSE_MS, WingMotion.easeInOut)
        out.pairTy = -WingMotion.BREATH_AMPLITUDE * breathOscillation * breathAmp
        out.pairTx = 0f
        // The `now >= shudderStart` check keeps a negative span from reaching the keyframes.
        if (shudderStart != NEVER && now >= shudderStart && now - shudderStart < WingMotion.SHUDDER_MS) {
            val sp = (now - shudderStart).toFloat() / WingMotion.SHUDDER_MS
            out.pairTx = WingMotion.SHUDDER_AMPLITUDE * WingMotion.keyframes(sp, WingMotion.shudderStops, WingMotion.shudderX, WingMotion.standard)
        }
        if (beatStart != NEVER && now >= beatStart && now - beatStart < WingMotion.BEAT_MS) {
            val sp = (now - beatStart).toFloat() / WingMotion.BEAT_MS
            out.beatSx = WingMotion.keyframes(sp, WingMotion.beatStops, WingMotion.beatSx, WingMotion.beat)
            out.beatSy = WingMotion.keyframes(sp, WingMotion.beatStops, WingMotion.beatSy, WingMotion.beat)
            out.beatTy = WingMotion.keyframes(sp, WingMotion.beatStops, WingMotion.beatTy, WingMotion.beat)
        } else {
            out.beatSx = 1f
            out.beatSy = 1f
            out.beatTy = 0f
        }
        // Loose feathers: staggered tumbles restarted by the beat.
        for (i in 0 until 3) {
            // Feathers start 0, 140 and 280 ms after the beat. The -1 for NEVER keeps `now -
            // NEVER` from overflowing and falls outside the 0..1900 window.
            val lt = if (beatStart == NEVER) -1L else now - beatStart - i * WingMotion.LOOSE_STAGGER_MS
            if (lt in 0L until WingMotion.LOOSE_MS) {
                val lp = lt.toFloat() / WingMotion.LOOSE_MS
                out.looseX[i] = WingGeometry.looseX[i] + WingMotion.keyframes(lp, WingMotion.looseStops, WingMotion.looseDx, WingMotion.easeIn)
                out.looseY[i] = WingMotion.keyframes(lp, WingMotion.looseStops, WingMotion.looseY, WingMotion.easeIn)
                out.looseRotation[i] = WingGeometry.looseSpin[i] + WingMotion.keyframes(lp, WingMotion.looseStops, WingMotion.looseRot, WingMotion.easeIn)
                out.looseAlpha[i] = WingMotion.keyframes(lp, WingMotion.looseStops, WingMotion.looseAlpha, WingMotion.easeIn)
            } else {
                out.looseAlpha[i] = 0f
            }
        }
        out.groundScaleX = 1f - 0.2f * structuralPhase * breathAmp
        // Ground alpha follows gateAlpha, so it also fades in with the intro gate.
        out.groundAlpha = (0.75f - 0.3f * structuralPhase * breathAmp) * out.gateAlpha

        // Door structure + stateful light geometry (state adjusts structure; opacity is handled by channels).
        val ajarCurrent = ajarLevel.value(now) + ajarAmp.value(now) * (busyPhase - 0.5f) * 2f
        val openC = open.value(now)
        val effectiveAjar = ajar.value(now) * ajarCurrent
        // Door swing: scaleX narrows to 0.07 and the door skews up to -7° as it opens.
        val doorBase = effectiveAjar + (1f - effectiveAjar) * openC
        out.doorScaleX = 1f - 0.93f * doorBase
        // The tangent of the angle is stored, not the angle, so it can go straight into a skew
        // transform.
        out.doorSkewTan = tan(Math.toRadians((-7f * doorBase).toDouble())).toFloat()
        out.doorAlpha = 1f - 0.45f * doorFade.value(now)
        val pulseMix = pulse.value(now)
        // A full pulse with busyPhase 0 dims beyond by 18%. With busyPhase 1 it has no effect.
        out.beyondAlpha = beyond.value(now) * (1f - 0.18f * pulseMix * (1f - busyPhase))
        // The light that escapes the parted gate - only while ajar, dies with the door.
        out.seamLight = ajar.value(now) * (1f - openC) * beyond.value(now) * (0.82f + 0.18f * busyPhase)
        for (i in 0 until 4) out.rayAlpha[i] = rays[i].value(now)

        // Colors - each a pure lerp toward its state, composed over the structural base.
        val g = gold.value(now)
        val rd = red.value(now)
        val gr = green.value(now)
        out.beyondGreen = gr

        // Arch: base tone → gold → red.
        out.archArgb = WingInk.lerpArgb(
            WingInk.lerpArgb(WingInk.ARCH, WingInk.GOLD, 0.85f * g),
            WingInk.RED_ARCH,
            0.9f * rd,
        )

        // Keystone: base → green → gold → red → busy highlight.
        var ks = WingInk.lerpArgb(WingInk.KEYSTONE, WingInk.GREEN, gr)
        ks = WingInk.lerpArgb(ks, WingInk.GOLD, g)
        ks = WingInk.lerpArgb(ks, WingInk.RED, rd)
        ks = WingInk.lerpArgb(ks, WingInk.GLINT, 0.6f * pulseMix * busyPhase)
        out.keystoneArgb = ks

        // Outline vs fill crossfade (hollow=1 → outline only).
        val hl = hollow.value(now)
        out.keystoneFill = 1f - hl
        out.keystoneOutline = hl

        // Glows fade out in outline mode.
        val live = 1f - hl
        // Cyan glow gives way to gold. With gold at 1 it is zero whatever the pulse.
        out.glowCyan = pulseMix * (0.25f + 0.6f * busyPhase) * (1f - g) * live
        out.glowGreen = (0.8f * gr) * live
        out.glowGold = 0.7f * g * live
        out.glowRed = 0.75f * rd * live

        // Padlock scales in with its fade.
        val lk = lock.value(now)
        out.lockAlpha = lk
        out.lockScale = 0.6f + 0.4f * lk

        // Tint roles.
        out.tintGold = g
        out.tintRed = rd

        // Continuous loops and transient triggers.
        out.busy = pulseMix
        out.busyWave = busyPhase
        out.open = openC
        out.hollow = hl
        // floorMod keeps the sweep in [0, 1) even while `now` is before `epoch`, as during the
        // intro offset.
        out.sweep = if (reduced) WingMotion.SWEEP_REST else (Math.floorMod(now - epoch, WingMotion.SWEEP_MS.toLong()).toFloat() / WingMotion.SWEEP_MS)
        // -1 means no ripple is showing.
        out.rippleProgress = if (rippleStart != NEVER && now >= rippleStart && now - rippleStart < WingMotion.RIPPLE_MS) {
            (now - rippleStart).toFloat() / WingMotion.RIPPLE_MS
        } else -1f
        out.dotsAlpha = dots.value(now)
        out.dotPulse = busyPhase
        out.routeCount = routeCount
        out.routeIndex = routeIndex
        out.compositeAlpha = compositeAlpha(now)
    }

    // --- Target apply -----------------------------------------------------------
    private fun snapTo(p: WingPose) {
        open.snap(p.open); ajar.snap(p.ajar); ajarLevel.snap(p.ajarLevel); ajarAmp.snap(p.ajarAmp)
        doorFade.snap(p.doorFade); beyond.snap(p.beyond); rays.forEach { it.snap(p.rays) }
        gold.snap(p.gold); red.snap(p.red); green.snap(p.green); dim.snap(p.dim)
        lock.snap(p.lock); hollow.snap(p.hollow); dots.snap(p.dots); pulse.snap(p.pulse)
        breath.snap(if (p.breathes) 1f else 0f)
    }

    private fun retarget(p: WingPose, now: Long) {
        open.animateTo(p.open, now, WingMotion.GATE_MS, 0, WingMotion.gate)
        ajar.animateTo(p.ajar, now, 700, 0, WingMotion.emphasized)
        ajarLevel.animateTo(p.ajarLevel, now, 600, 0, WingMotion.emphasized)
        ajarAmp.animateTo(p.ajarAmp, now, 600, 0, WingMotion.linear)
        // Door dissolve starts slightly after the opening gate begins moving.
        doorFade.animateTo(p.doorFade, now, WingMotion.DOOR_FADE_MS, WingMotion.DOOR_FADE_DELAY_MS, WingMotion.ease)
        // Ajar without opening: beyond fades up quickly (600 ms after 100 ms);
        // otherwise it takes 1.1 s after 250 ms.
        if (p.ajar > 0f && p.open == 0f) {
            beyond.animateTo(p.beyond, now, 600, 100, WingMotion.ease)
        } else {
            beyond.animateTo(p.beyond, now, WingMotion.BEYOND_MS, WingMotion.BEYOND_DELAY_MS, WingMotion.ease)
        }
        for (i in rays.indices) {
            // Each ray has its own delay, so four rays fade in staggered. Reduced motion drops the
            // stagger.
            rays[i].animateTo(p.rays, now, WingMotion.RAY_MS, WingMotion.RAY_DELAYS_MS[i], WingMotion.ease)
        }
        gold.animateTo(p.gold, now, 600, 0, WingMotion.ease)
        red.animateTo(p.red, now, 400, 0, WingMotion.ease)
        // Green waits 500 ms only when it turns on. Turning it off starts at once.
        green.animateTo(p.green, now, 600, if (p.green > 0f) 500 else 0, WingMotion.ease)
        dim.animateTo(p.dim, now, 450, 0, WingMotion.ease)
        // Same rule for the lock: a 250 ms delay when it appears, none when it leaves.
        lock.animateTo(p.lock, now, 450, if (p.lock > 0f) 250 else 0, WingMotion.emphasized)
        hollow.animateTo(p.hollow, now, 300, 0, WingMotion.ease)
        dots.animateTo(p.dots, now, 300, 0, WingMotion.ease)
        pulse.animateTo(p.pulse, now, 400, 0, WingMotion.ease)
        breath.animateTo(if (p.breathes) 1f else 0f, now, 900, 0, WingMotion.easeInOut)
    }

    private fun retargetReduced(p: WingPose, now: Long) {
        val d = WingMotion.REDUCED_MS
        open.animateTo(p.open, now, d, 0, WingMotion.linear)
        ajar.animateTo(p.ajar, now, d, 0, WingMotion.linear)
        ajarLevel.animateTo(p.ajarLevel, now, d, 0, WingMotion.linear)
        ajarAmp.animateTo(p.ajarAmp, now, d, 0, WingMotion.linear)
        doorFade.animateTo(p.doorFade, now, d, 0, WingMotion.linear)
        beyond.animateTo(p.beyond, now, d, 0, WingMotion.linear)
        rays.forEach { it.animateTo(p.rays, now, d, 0, WingMotion.linear) }
        gold.animateTo(p.gold, now, d, 0, WingMotion.linear)
        red.animateTo(p.red, now, d, 0, WingMotion.linear)
        green.animateTo(p.green, now, d, 0, WingMotion.linear)
        dim.animateTo(p.dim, now, d, 0, WingMotion.linear)
        lock.animateTo(p.lock, now, d, 0, WingMotion.linear)
        hollow.animateTo(p.hollow, now, d, 0, WingMotion.linear)
        dots.animateTo(p.dots, now, d, 0, WingMotion.linear)
        pulse.animateTo(p.pulse, now, d, 0, WingMotion.linear)
        breath.animateTo(if (p.breathes) 1f else 0f, now, d, 0, WingMotion.linear)
    }

    companion object {
        /**
         * Every `now - x` on a trigger is guarded by `!= NEVER` first. Subtracting Long.MIN_VALUE
         * would overflow into a large negative span.
         */
        const val NEVER = Long.MIN_VALUE
    }
}
