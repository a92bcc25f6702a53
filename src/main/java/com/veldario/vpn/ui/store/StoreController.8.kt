package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.StoreOrder
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives store orders on top of [AppStoreClient]: refreshes them, follows orders under review and
 * imports delivered links through [importLink].
 */
@Stable
class StoreController internal constructor(
    private val scope: CoroutineScope,
    internal val client: AppStoreClient,
    private val importLink: suspend (link: String, title: String) -> Boolean,
    private val brand: AppBrand,
    initialState: StoreVaultState,
) {
    // The stored orders on this device; every change goes through [update].
    private var state: StoreVaultState = initialState

    /** The running review follow, if any. */
    private var pollJob: Job? = null

    private suspend fun refresh(orderId: String, token: String?) {
        when (val reply = client.order(orderId, token)) {
            is StoreResult.Ok -> {
                // Settle first, so a server-side id change re-keys the vault before the order is
                // kept under its new id.
                val fresh = settle(orderId, reply.value)
                // Hydrate presentation fields the server omitted on a later read from the order on screen.
                val known = order?.takeIf { it.matches(orderId) }
                val hydrated = fresh.copy(
                    pay = fresh.pay ?: known?.order?.pay,
                    plan = fresh.plan ?: known?.order?.plan,
                    expiresAt = fresh.expiresAt ?: known?.order?.expiresAt,
                )
                // Keep the hydrated copy, so the stored order does not lose pay, plan or expiry
                // the server left out.
                keep(hydrated)
                known?.let { order = it.copy(order = hydrated, issue = null) }
                when (hydrated.status) {
                    "delivered" -> deliver(hydrated)
                    "review" -> followReview(hydrated.orderId, token)
                    else -> Unit
                }
            }
            is StoreResult.Failed ->
                // An unauthorized reply ends the session.
                if (reply.unauthorized) dropSession()
                else order?.takeIf { it.matches(orderId) }
                    ?.let { order = it.copy(issue = issueOf(reply)) }
            StoreResult.Offline ->
                order?.takeIf { it.matches(orderId) }
                    ?.let { order = it.copy(issue = StoreIssue(StoreProblem.Offline)) }
        }
    }

    /**
     * Anchors [fresh] to the id that was asked for: a blank id takes the asked one, and a differing
     * id re-keys the stored order to the new one.
     */
    internal fun settle(askedId: String, fresh: StoreOrder): StoreOrder {
        // A blank id keeps the asked id and re-keys nothing.
        if (fresh.orderId.isBlank()) return fresh.copy(orderId = askedId)
        // For example, asked "A" and given "B": the vault moves "A" to "B" and the order on screen
        // keeps "A" as an alias.
        if (fresh.orderId != askedId) { rekey(askedId, fresh.orderId) }
        return fresh
    }

    /**
     * Moves the stored order from [oldId] to [newId] and keeps [oldId] as an alias of the order on
     * screen.
     */
    private fun rekey(oldId: String, newId: String) {
        update { it.rekey(oldId, newId) }
        // Keep a visible order coherent with the vault re-key, so the next read matches the new id.
        order?.takeIf { it.matches(oldId) }?.let { o ->
            order = o.copy(
                order = o.order.copy(orderId = newId),
                aka = o.aka + oldId,
            )
        }
    }

    /** Refreshes an order kept in the vault, importing a delivered link that was never imported. */
    private suspend fun refreshStored(orderId: String, token: String?) {
        val stored = state.storedOf(orderId) ?: return
        // A delivered but not yet imported link is imported again without asking the server.
        if (stored.status == "delivered" && !stored.imported && stored.subscriptionUrl != null) {
            // This rebuilt order carries no plan, so deliver takes its title from the stored
            // title, then the brand name.
            deliver(StoreOrder(stored.orderId, "delivered", subscriptionUrl = stored.subscriptionUrl))
            return
        }
        // Unlike refresh, any failed, unauthorized or offline reply ends here without changing
        // state.
        val fresh = (client.order(stored.orderId, token) as? StoreResult.Ok)?.let { settle(stored.orderId, it.value) } ?: return
        keep(fresh)
        when (fresh.status) {
            "delivered" -> deliver(fresh)
            "review" -> followReview(fresh.orderId, token)
            else -> Unit
        }
    }

    private fun followReview(orderId: String, token: String?) {
        // Only one follow runs at a time; a review seen while one is still active starts nothing
        // new.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch { refresh(orderId, token) }
    }

    internal suspend fun deliver(delivered: StoreOrder) {
        // A missing or blank link from the server falls back to the stored one; with neither,
        // nothing happens.
        val link = delivered.subscriptionUrl?.takeIf { it.isNotBlank() }
            ?: state.storedOf(delivered.orderId)?.subscriptionUrl ?: return
        val stored = state.storedOf(delivered.orderId)
        // An order that is already imported is only marked as such.
        if (stored?.imported == true) {
            // An imported order is never imported twice.
            order?.takeIf { it.matches(delivered.orderId) }?.let { order = it.copy(imported = true) }
            return
        }
        // The link is stored before importing, so a failed import leaves a delivered, not-imported
        // order that refreshStored imports again without the server.
        keep(delivered.copy(subscriptionUrl = link))
        order?.takeIf { it.matches(delivered.orderId) }?.let { order = it.copy(importing = true, issue = null) }
        // The title prefers the plan's Persian name, then the stored title, then the brand name.
        val title = delivered.plan?.titleFa?.takeIf { it.isNotBlank() } ?: stored?.title?.takeIf { it.isNotBlank() } ?: brand.nameFa
        val imported = importLink(link, title)
        if (imported) {
            // Only a successful import marks the order, so a failure stays retryable.
            update { it.markImported(delivered, link) }
        }
        // A failed import keeps the link stored above.
        order?.takeIf { it.matches(delivered.orderId) }?.let {
            order = it.copy(
                imported = imported,
                importing = false,
                issue = if (imported) null else StoreIssue(StoreProblem.ImportFailed),
            )
        }
    }

    internal fun keep(o: StoreOrder) {
        update { it.keep(o) }
    }
}
