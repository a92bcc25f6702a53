package com.veldario.vpn.core.vpn

import kotlin.collections.ArrayDeque

/**
 * Bounded log of which routes failed and how, classified by
 * [ConnectFailureClassifier]. Keeps at most [max] entries, dropping the oldest.
 * Synchronized for cross-thread safety.
 */
class ConnectFailureLog(private val max: Int = 32) {
    private val entries = ArrayDeque<Pair<String, ConnectFailureClassifier.Outcome>>()

    @Synchronized
    fun add(routeId: String, reason: String) {
        entries.addLast(routeId to ConnectFailureClassifier.outcomeOf(reason))
        // A loop rather than a single removal, so a max of 0 or less leaves the log empty after
        // every add.
        while (entries.size > max) entries.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<Pair<String, ConnectFailureClassifier.Outcome>> = entries.toList()

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
