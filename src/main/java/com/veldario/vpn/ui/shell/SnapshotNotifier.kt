package com.veldario.vpn.ui.shell

import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends snapshot apply notifications after global snapshot writes, coalescing
 * a burst of writes into a single send.
 */
object SnapshotNotifier {
    private val started = AtomicBoolean(false)
    private val pending = AtomicBoolean(false)

    fun ensureStarted() {
        // Only the first call registers the observer; later calls return here.
        if (!started.compareAndSet(false, true)) return
        // Main‑bound scope: send runs on UI thread.
        // SupervisorJob: a single failing debounce job must not poison the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        Snapshot.registerGlobalWriteObserver {
            // Only the first write of a burst launches a send; later writes see pending set and
            // skip.
            if (pending.compareAndSet(false, true)) {
                scope.launch {
                    // Cleared before sending, so a write during the send schedules another one.
                    pending.set(false)
                    Snapshot.sendApplyNotifications()
                }
            }
        }
    }
}
