package com.veldario.vpn.core.vpn

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.sample

/** Connected-state throttle window (ms). See [throttleLiveStats]. */
const val LIVE_STAT_THROTTLE_MS: Long = 1_000L

/**
 * Key used by the [distinctUntilChangedBy] arm of [throttleLiveStats]: packs the fields
 * that change the phase-level view (phase, profile, label, error, reason, kill switch,
 * failure kind, connect time) and leaves out high-frequency live stats such as
 * `proxyDelayMillis`.
 *
 * String hashes may collide; a collision only costs a missed immediate emit, the
 * sample arm still delivers the snapshot on the next window.
 */
internal fun VpnConnectionSnapshot.phaseCriticalKey(): Long {
    // Long arithmetic wraps silently on overflow instead of throwing; wrapping only adds
    // collisions, which the sample arm absorbs.
    var k = phase.ordinal.toLong() * 31L
    // A null field contributes 0, the same as a string whose hash is 0.
    k = (k + (profileId?.hashCode()?.toLong() ?: 0L)) * 31L
    k = k + (label?.hashCode()?.toLong() ?: 0L) * 7L
    k = k + (error?.hashCode()?.toLong() ?: 0L) * 13L
    k = k + (reason?.hashCode()?.toLong() ?: 0L) * 17L
    k = k + (if (killSwitchArmed) 19L else 0L)
    // Adding 1 keeps failure kind ordinal 0 distinct from no failure: ordinal 0 adds 23, null adds
    // 0.
    k = k + (failure?.kind?.ordinal?.toLong()?.plus(1L) ?: 0L) * 23L
    // Added unweighted, so a fresh connect timestamp shifts the key and emits at once, barring a
    // collision.
    k = k + (connectedAtMillis ?: 0L)
    return k
}

/**
 * Throttled view of [VpnConnectionSnapshot].
 *
 * Two arms, merged and deduped:
 * 1. Phase-critical changes (see [phaseCriticalKey]) are emitted immediately.
 * 2. A `sample(windowMs)` arm delivers at most one snapshot per window, carrying the
 *    live stats.
 *
 * The final `distinctUntilChanged()` drops consecutive identical snapshots.
 *
 * @param windowMs Throttle window for sampled snapshots.
 */
@OptIn(FlowPreview::class)
fun StateFlow<VpnConnectionSnapshot>.throttleLiveStats(
    windowMs: Long = LIVE_STAT_THROTTLE_MS,
): Flow<VpnConnectionSnapshot> = merge(
    distinctUntilChangedBy { it.phaseCriticalKey() },
    sample(windowMs),
).distinctUntilChanged()
