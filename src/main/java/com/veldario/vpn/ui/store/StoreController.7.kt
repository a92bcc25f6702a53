package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.ReceiptFile
import com.veldario.vpn.core.store.StatusOnly
import com.veldario.vpn.core.store.StoreOrder
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows part 7 of 9 of the StoreController class. This part holds the
// order actions: opening an order, uploading a receipt, cancelling, retrying an
// import, and leaving the order screen. The other parts declare the members below.
//
// Members used here and declared in other parts:
//   var order: OrderUi?
//   fun startLink(then: String)
//   private suspend fun refresh(orderId: String, token: String)
//   private fun rekey(oldId: String, newId: String)
//   private fun followReview(orderId: String, token: String)
//   suspend fun deliver(delivered: StoreOrder)
//   fun keep(o: StoreOrder)
//   companion object Companion
@Stable
class StoreController {

    private val scope: CoroutineScope
    internal val client: AppStoreClient
    private var state: StoreVaultState
    private var pollJob: Job? = null

    fun openOrder(orderId: String) {
        val known = order?.takeIf { it.matches(orderId) }
        val cached = state.storedOf(orderId)
        // A matching open order is kept as shown. Otherwise the screen shows the stored copy, or
        // nothing when none is stored.
        if (known == null) {
            order = cached?.let {
                OrderUi(
                    order = StoreOrder(orderId = it.orderId, status = it.status,
                        subscriptionUrl = it.subscriptionUrl),
                    imported = it.imported, akas = it.aka.toSet())
            }
        }
        // Without a token the screen keeps what it has and no refresh is started.
        val token = state.token ?: return
        // Refresh prefers the id of the order already shown, then the stored one, and only then
        // the requested id.
        val id = known?.order?.orderId ?: cached?.orderId ?: orderId
        scope.launch { refresh(id, token) }
    }

    fun uploadReceipt(file: ReceiptFile) {
        val current = order ?: return
        val token = state.token
        // Without a token the upload is not attempted and linking starts instead.
        if (token == null) { startLink("store"); return }
        order = current.copy(reading = true, issue = null)
        scope.launch {
            val reply = client.uploadReceipt(current.order.orderId, file, null, token)
            // The order may have been closed while the upload ran.
            val now = order ?: return@launch
            order = when (reply) {
                is StoreResult.Ok -> {
                    // A new id is taken only when the reply carries a non-blank id that differs
                    // from the current one.
                    val newId = (reply.value as StatusOnly).orderId
                        ?.takeIf { it.isNotBlank() && it != now.order.orderId }
                    if (newId != null) rekey(now.order.orderId, newId)
                    // Read the order again after rekey, which may have replaced it, and fall back
                    // to the state captured before the request.
                    val advanced = order ?: now
                    // A blank status in the reply is shown as "review".
                    val orderNow = advanced.order.copy(status = (reply.value as StatusOnly).status
                        .ifBlank { "review" })
                    keep(orderNow)
                    followReview(orderNow.orderId, token)
                    advanced.copy(order = orderNow, reading = false, issue = null)
                }
                is StoreResult.Failed -> now.copy(reading = false, issue = issueOf(reply))
                StoreResult.Offline -> now.copy(reading = false,
                    issue = StoreIssue(StoreProblem.Offline))
            }
        }
    }

    /** Marks the open order with the problem that the chosen receipt could not be read. */
    fun receiptUnreadable() {
        order = order?.copy(issue = StoreIssue(StoreProblem.ReceiptUnreadable))
    }

    fun cancelOrder() {
        val current = order ?: return
        // Without a token cancelling does nothing and sets no issue.
        val token = state.token ?: return
        order = current.copy(cancelling = true, issue = null)
        scope.launch {
            val reply = client.cancelOrder(current.order.orderId, token)
            // The order may have been closed while the request ran.
            val now = order ?: return@launch
            order = when (reply) {
                is StoreResult.Ok -> {
                    val orderNow = now.order.copy(status = "cancelled")
                    keep(orderNow)
                    now.copy(order = orderNow, cancelling = false)
                }
                is StoreResult.Failed -> now.copy(cancelling = false, issue = issueOf(reply))
                StoreResult.Offline -> now.copy(cancelling = false,
                    issue = StoreIssue(StoreProblem.Offline))
            }
        }
    }

    /** Runs delivery again for the open order if it is already delivered. */
    fun retryImport() {
        // Orders in any other status are ignored.
        val o = order?.order?.takeIf { it.status == "delivered" } ?: return
        scope.launch { deliver(o) }
    }

    /**
     * This only stops polling and leaves the order set.
     */
    fun leaveOrder() { pollJob?.cancel() }
}
