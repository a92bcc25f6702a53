/*
 * Holds read and cleared notification ids in memory only, behind one Mutex so that snapshot and
 * mark calls never interleave. Each mark call replaces its whole list with
 * NotificationLocalState.updated.
 */
package com.veldario.vpn.core.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InMemoryNotificationLocalState : NotificationLocalState {
    private val mutex = Mutex()
    private var read: List<String> = emptyList()
    private var cleared: List<String> = emptyList()

    override suspend fun snapshot(): NotificationLocalState.Snapshot = mutex.withLock {
        // Copies both lists into sets, so callers get a fixed view and duplicate ids collapse.
        NotificationLocalState.Snapshot(read.toSet(), cleared.toSet())
    }

    override suspend fun markRead(ids: Collection<String>, read: Boolean) {
        mutex.withLock { this.read = NotificationLocalState.updated(this.read, ids, read) }
    }

    override suspend fun markCleared(ids: Collection<String>, cleared: Boolean) {
        mutex.withLock { this.cleared = NotificationLocalState.updated(this.cleared, ids, cleared) }
    }
}
