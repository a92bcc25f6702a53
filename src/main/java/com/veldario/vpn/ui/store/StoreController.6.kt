package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.PendingOrder
import com.veldario.vpn.core.store.StoreOrder
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The shop's state and checkout flow.
 *
 * The screens never wait on a call to the shop's server: the controller
 * launches it in [scope] and exposes the state.
 */
@Stable
class StoreController(
    private val scope: CoroutineScope,
    internal val client: AppStoreClient,
    initialState: StoreVaultState,
) {

    private val clock: () -> Long = { System.currentTimeMillis() }
    private val newOrderKey: () -> String = { UUID.randomUUID().toString() }

    var state: StoreVaultState = initialState
        private set
    var renewRef: String? = null
    var openOrderPage: (String) -> Unit = {}

    fun placeOrder(onOpenOrder: (String) -> Unit = openOrderPage) {
        val planId = selectedPlanId ?: return
        val token = state.token
        // Without a session the user is sent to link first; placing is never set on this path.
        if (token == null) {
            startLink("store")
            return
        }
        // Set before launching so a second tap while the request is in flight returns here instead
        // of creating a second order.
        if (placing) return
        placing = true
        placeIssue = null
        // Captured now so a method change during the request does not alter the order shown.
        val chosenMethod = method
        // A retry of the same attempt reuses the pending order and its
        // idempotency key; anything else gets a new key.
        val now = clock()
        val pending = state.pendingOrder
            ?.takeIf { it.sameAttempt(planId, chosenMethod, renewRef, now) }
            ?: PendingOrder(
                key = newOrderKey(),
                planId = planId,
                method = chosenMethod,
                ref = renewRef,
                createdAtMs = now,
            )
        // The pending order is saved before any network call, so a later retry can find it and
        // reuse its key.
        update { it.copy(pendingOrder = pending) }
        scope.launch {
            // A key conflict gets a fresh key and one more try.
            var sent = client.createOrder(planId, chosenMethod, renewRef, token, pending.key)
            if (sent is StoreResult.Failed && sent.code == "order_key_conflict") {
                val fresh = PendingOrder(
                    key = newOrderKey(), planId = planId, method = chosenMethod,
                    ref = renewRef, createdAtMs = clock(),
                )
                update { it.copy(pendingOrder = fresh) }
                // Only one fresh-key retry is made; a second conflict falls through as a plain
                // failure.
                sent = client.createOrder(planId, chosenMethod, renewRef, token, fresh.key)
            } else if (sent is StoreResult.Failed && sent.code == "order_in_progress") {
                // The order is still being settled: wait, then look for it
                // in the order list before creating it again.
                delay(5_000)
                // When no order is found, the retry reuses the original key.
                val adopted = adoptPlaced(pending, token, quiet = false)
                sent = if (adopted != null) StoreResult.Ok(adopted)
                    else client.createOrder(planId, chosenMethod, renewRef, token, pending.key)
            }
            // Unclear outcome: the order may exist on the server. Adopt it
            // instead of leaving a ghost.
            if (isUnclear(sent)) {
                val adopted = adoptPlaced(pending, token, quiet = false)
                if (adopted != null) sent = StoreResult.Ok(adopted)
            }
            placing = false
            // The pending order is kept only when the outcome stays unclear, so the next attempt
            // for the same plan, method and ref sends the same key again.
            if (!isUnclear(sent)) update { it.copy(pendingOrder = null) }
            when (sent) {
                is StoreResult.Ok -> {
                    val created = sent.value
                    // A missing plan on the returned order is filled from the catalog, but only
                    // when the catalog is Ready.
                    val shown = created.copy(
                        plan = created.plan
                            ?: (catalog as? CatalogUi.Ready)?.catalog?.plan(planId),
                    )
                    keep(shown)
                    order = OrderUi(order = shown, method = chosenMethod)
                    selectedPlanId = null
                    onOpenOrder(shown.orderId)
                    when (shown.status) {
                        "delivered" -> deliver(shown)
                        "review" -> followReview(shown.orderId, token)
                    }
                }
                is StoreResult.Failed -> when {
                    sent.unauthorized -> {
                        dropSession()
                        startLink("store")
                    }
                    sent.status == 402 || sent.code == "insufficient_wallet" ->
                        placeIssue = StoreIssue(StoreProblem.Insufficient, sent.messageFa, sent.messageEn)
                    sent.status == 404 || sent.code == "disabled" -> {
                        // The offer just vanished: the shop is closed.
                        update { it.copy(shopOpen = false) }
                        catalog = CatalogUi.Closed
                    }
                    else -> placeIssue = issueOf(sent)
                }
                StoreResult.Offline -> placeIssue = StoreIssue(StoreProblem.Offline)
            }
        }
    }

    /**
     * Finds out whether [pending] ended up as a live order on the server.
     * Returns the adopted order, or null when there is none — including
     * when the list could not be read, which is "unknown", never "no order".
     */
    private suspend fun adoptPlaced(
        pending: PendingOrder,
        token: String,
        quiet: Boolean,
    ): StoreOrder? {
        // Only the three newest orders are checked. A failed or empty read returns null, the same
        // as finding nothing.
        val listed = client.orders(token, limit = 3) as? StoreResult.Ok ?: return null
        val page = listed.value ?: return null
        val orders = page.orders ?: return null
        val found = StoreController.adoptable(orders, pending, state.orders, clock()) ?: return null
        // Callers in the checkout flow pass false and run these side effects in their own Ok
        // branch, so delivery and review are not started twice.
        if (quiet) {
            // Clear the pending marker and finish the order's side effects.
            update { it.copy(pendingOrder = null) }
            keep(found)
            when (found.status) {
                "delivered" -> deliver(found)
                "review" -> followReview(found.orderId, token)
            }
        }
        return found
    }

}
