package com.veldario.vpn.ui.design

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

/**
 * Bounds how many looping animation effects run at the same time. Each
 * effect joins with a token while it composes; only the first [capacity]
 * holders (in queue order) actually run.
 */
@Stable
class LoopBudget(val capacity: Int) {

    /**
     * Queue order decides which holders run: only indices below capacity animate. This is snapshot
     * state, so readers of runs() and active recompose when it changes.
     */
    private val holders = mutableStateListOf<Any>()

    /** Number of hero holders. They are seated at the front of the queue,
     *  ahead of every other holder. */
    private var heroes = 0

    /** Tokens of one-shot slots taken by [tryAcquire], oldest first. */
    private val oneShots = ArrayList<Any>()

    /** Highest [active] count seen so far. */
    var peak: Int by mutableIntStateOf(0)
        private set

    /** How many holders are currently running. Observable. */
    val active: Int get() = minOf(holders.size, capacity)

    /** Joins the queue. A token that already holds is ignored. A [hero]
     *  token is seated after the heroes already present, ahead of every
     *  other holder; any other token joins at the end. */
    fun join(token: Any, hero: Boolean = false) {
        if (token in holders) return
        // Inserting at index heroes puts a new hero after the existing heroes. For example, with
        // heroes=1 and [H, a, b], a hero H2 gives [H, H2, a, b], which pushes a out of a capacity
        // of 2.
        if (hero) { holders.add(heroes, token); heroes++ } else { holders.add(token) }
        if (active > peak) peak = active
    }

    /** Leaves the queue; the next holder in line moves up. Unknown tokens
     *  are ignored. */
    fun leave(token: Any) {
        val index = holders.indexOf(token)
        if (index < 0) return
        // This keeps heroes equal to the length of the front segment, so later hero joins insert
        // at the right index.
        if (index < heroes) heroes--
        holders.removeAt(index)
    }

    /** Whether [token] is within the first [capacity] holders and so
     *  animates. Observable read. */
    fun runs(token: Any): Boolean = holders.indexOf(token) in 0 until capacity

    /** Takes a one-shot slot at the end of the queue. Returns false when
     *  the queue already holds [capacity] or more entries. Call [release]
     *  when the effect finishes. */
    fun tryAcquire(): Boolean {
        // The check counts all holders, heroes included, so a one-shot never takes a slot beyond
        // capacity.
        if (holders.size >= capacity) return false
        val token = Any()
        join(token)
        oneShots.add(token)
        return true
    }

    /** Removes the most recent one-shot holder, if any. */
    fun release() {
        // Removal is by token: only a one-shot's own entry leaves.
        if (oneShots.isNotEmpty()) leave(oneShots.removeAt(oneShots.lastIndex))
    }

    companion object {
        /** Default number of loops allowed to run at once. */
        const val DEFAULT_CAPACITY: Int = 2
    }
}
