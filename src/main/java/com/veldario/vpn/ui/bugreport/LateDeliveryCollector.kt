package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.core.bugreport.LateDelivery

import kotlinx.coroutines.flow.FlowCollector

/** Promotes the queued submission to Sent when a late delivery with the
 *  same id arrives. */
internal class LateDeliveryCollector(private val draft: BugDraft) : FlowCollector<LateDelivery> {
    override suspend fun emit(late: LateDelivery) {
        // Deliveries for other ids are ignored. Clearing queuedId means a repeat of the same id no
        // longer matches.
        if (late.id == draft.queuedId) {
            draft.queuedId = null
            draft.send = BugSendState.Sent(late.ticketRef, late.botLink, late.threadId)
        }
    }
}
