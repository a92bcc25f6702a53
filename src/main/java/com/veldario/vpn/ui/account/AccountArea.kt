package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.deleteAccount
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Deletes the account behind [groupKey], clears its pending-removal marks, waits up to 15 seconds
 * for the dashboard to move on from its pre-delete state, then shows the card again.
 */
suspend fun runRemoveCardWithUndo(
    model: VeldarioAppViewModel,
    groupKey: String,
    area: AccountAreaState,
    card: SubscriptionCardUi,
) {
    // Dashboard as it was before the delete, for the wait below.
    val before = model.dashboard
    // Dashboard state is captured before this delete, so the wait compares against the pre-delete
    // state.
    model.deleteAccount(groupKey)
    PendingRemovals.remove(groupKey)
    area.removing.remove(groupKey)
    // withTimeoutOrNull returns null after 15,000 ms instead of throwing, so the un-hide step
    // always runs.
    withTimeoutOrNull(15_000) { awaitUndoWindow(model, before) }
    // The card is un-hidden whether or not the wait timed out.
    area.hidden.remove(card.id)
}
