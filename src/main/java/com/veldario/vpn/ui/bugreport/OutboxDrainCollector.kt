package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.core.bugreport.BugReportOutbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Drains the outbox on the IO dispatcher whenever connectivity reports
 *  online and reports are pending; drain failures are swallowed. */
internal class OutboxDrainCollector(private val outbox: BugReportOutbox) : FlowCollector<Boolean> {
    override suspend fun emit(online: Boolean) {
        // hasPending is checked before any dispatch, so offline or empty emissions stay cheap.
        // runCatching keeps a failed drain from ending the collection.
        if (online && outbox.hasPending()) withContext(Dispatchers.IO) { runCatching { outbox.drain(true) } }
    }
}
