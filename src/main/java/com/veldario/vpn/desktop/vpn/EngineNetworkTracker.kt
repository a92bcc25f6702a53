/*
 * Keeps the last network snapshot the engine reported and classifies each new one against it by
 * comparing derived handles rather than whole snapshots. update stores the new snapshot before
 * deciding. The first call after construction or forget therefore returns Seeded, and later calls
 * return Unchanged, CameOnline, WentOffline or Moved depending on which of the two handles is
 * null.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.engine.EngineNetwork

class EngineNetworkTracker {
    sealed interface Change {
        data object Seeded : Change
        data object CameOnline : Change
        data object WentOffline : Change
        data class Moved(val fromHandle: Long, val toHandle: Long) : Change
        data object Unchanged : Change
    }

    var current: EngineNetwork? = null
        private set

    val known: Boolean get() = current != null

    val offline: Boolean get() = current?.online == false

    fun update(network: EngineNetwork): Change {
        val previous = current
        current = network
        if (previous == null) return Change.Seeded
        val before = handle(previous)
        val after = handle(network)
        return when {
            // Snapshots that differ only in fields outside online, kind and index share a handle
            // and report Unchanged. For example, wifi on index 3 gives 1 or (3 shl 4) = 49 both
            // times.
            before == after -> Change.Unchanged
            before == null -> Change.CameOnline
            after == null -> Change.WentOffline
            else -> Change.Moved(before, after)
        }
    }

    fun forget() {
        current = null
    }

    companion object {
        // Packs the interface index and the link kind into one id; null while offline.
        fun handle(network: EngineNetwork?): Long? {
            return when {
                network?.online != true -> null
                network.kind == "none" -> null
                else -> when (network.kind) {
                    "wifi" -> 1L
                    "ethernet" -> 2L
                    else -> 3L
                } or (network.interfaceIndex.toLong() shl 4)
            }
        }
    }
}
