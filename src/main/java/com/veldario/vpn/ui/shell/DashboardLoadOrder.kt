package com.veldario.vpn.ui.shell

/**
 * Which dashboard load may apply its result, and which must not.
 *
 * Loads race, and without an order a SLOW one can land after a FAST one and rewind its data. Each load takes a
 * ticket when it starts; a ticket older than the last one landed may not commit.
 *
 * [invalidate] takes a ticket nobody holds, so every load in flight lands stale from then on — no flag, no purge.
 */
class DashboardLoadOrder {
    private var started = 0L
    private var landed = 0L

    /** Take the next ticket. Call when a load starts. */
    fun start(): Long = ++started

    /** Whether [load] may apply, and records it as applied if so. */
    fun land(load: Long): Boolean {
        // Only strictly older tickets are refused, so landed only moves forward. Example: started
        // 3 with loads 2 and 3 in flight; invalidate sets both counters to 4, both loads are
        // refused, and the next start gets 5.
        if (load < landed) return false
        landed = load
        return true
    }

    /** Strand every load in flight. */
    fun invalidate() {
        // Taking a ticket nobody holds makes every load started before it stale.
        started++
        landed = started
    }
}
