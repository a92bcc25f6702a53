package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.data.TelegramPairing
import kotlinx.coroutines.CompletableDeferred

/** Resumes a saved pairing once it is loaded, or clears it from the store if it is malformed. */
internal class TelegramPairRestore(
    private val controller: TelegramPairController,
    private val loaded: CompletableDeferred<TelegramPairing?>
) {
    suspend fun restore() {
        val saved = loaded.await() ?: return
        // A pairing already started or restored takes precedence, so the saved one is dropped.
        if (controller.stage != TelegramPairStage.Idle || controller.pairing != null) return
        if (!saved.isWellFormed()) {
            // trySend does not suspend; if the queue refuses it, the malformed entry stays stored.
            controller.storeOps.trySend { controller.store.clear() }
            return
        }
        controller.pairing = saved
        controller.confirming = true
        controller.stage = TelegramPairStage.Waiting
        controller.restartPolling()
    }
}
