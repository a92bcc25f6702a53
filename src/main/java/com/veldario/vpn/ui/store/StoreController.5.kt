package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.subscriptionRef
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.ui.copy.Copy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The in-app store flow. */
@Stable
class StoreController(
    private val scope: CoroutineScope,
    private val client: AppStoreClient,
    private val importLink: suspend (String, String) -> Boolean,
    private val brand: AppBrand,
    private var state: StoreVaultState,
) {
    /** Service ref being renewed, sent with the catalog request. */
    private var renewRef: String? = null

    /** Imports the gift link, then shows the claimed gift with the cheapest
     *  price when the store is live. */
    private suspend fun importGift(url: String, gb: Int, days: Int) {
        // Claiming is shown before the import starts; the failure path keeps the same size so the
        // card can offer a retry.
        setGift(GiftUi.Claiming(gb, days))
        if (!importLink(url, "\u0647\u062f\u06cc\u0647")) {
            setGift(GiftUi.Failed(gb, days, StoreIssue(StoreProblem.ImportFailed)))
            return
        }
        // giftRef is recorded only after a successful import, so isGift never matches a link that
        // failed.
        update { it.copy(giftRef = subscriptionRef(url)) }
        // Without a known price, fetch the catalog once so the done card can show one.
        if (state.cheapestPrice == null && brand.inAppStore) {
            (client.catalog(state.token) as? StoreResult.Ok)?.value?.let { c ->
                update { it.copy(cheapestPrice = c.cheapestPrice) }
            }
        }
        val cheapest = state.cheapestPrice
        // The price appears only while the store is live; it stays null if the catalog fetch above
        // failed.
        setGift(GiftUi.Done(gb, days, if (state.storeLive) cheapest else null))
    }

    fun acknowledgeGift() {
        // Only finished cards dismiss; Offer, Claiming and Failed stay visible.
        if (gift is GiftUi.Done || gift is GiftUi.Used) setGift(GiftUi.Hidden)
    }

    fun closeGiftCard() {
        // This clears only the ref, so isGift turns false while the gift card state is unchanged.
        update { it.copy(giftRef = null) }
    }

    /** Data (GB) and days of the current gift, or 10/10 when none is known. */
    private fun giftSize(): Pair<Int, Int> = when (val g = gift) {
        is GiftUi.Offer -> g.dataGb to g.days
        is GiftUi.Claiming -> g.dataGb to g.days
        is GiftUi.Failed -> g.dataGb to g.days
        is GiftUi.Done -> g.dataGb to g.days
        else -> 10 to 10
    }

    fun isGift(subscriptionUrl: String?): Boolean {
        val ref = giftRef ?: return false
        return subscriptionRef(subscriptionUrl) == ref
    }

    /** Open the store, optionally to renew the given service. */
    fun openStore(
        renewSubscriptionRef: String? = null,
        name: Copy? = null,
    ) {
        renewRef = renewSubscriptionRef
        // A plain open drops any earlier renewal name; renewRef stays set for later reloads.
        setRenewName(if (renewSubscriptionRef != null) name else null)
        setPlaceIssue(null)
        loadCatalog()
    }

    fun loadCatalog() {
        if (!brand.inAppStore) return
        // A Ready catalog stays on screen during a refresh instead of flashing Loading.
        if (catalog !is CatalogUi.Ready) setCatalog(CatalogUi.Loading)
        scope.launch { fetchCatalog() }
    }

    /** False only when the wallet is chosen and does not exactly cover the plan. */
    private fun walletCovers(): Boolean =
        method != "wallet" || walletShort() == 0L

    /** What the wallet still lacks for this total, or null when there is no
     *  total yet — unknown is never treated as 0 (which would read as covered). */
    private fun walletShort(): Long? =
        (catalog as? CatalogUi.Ready)?.catalog?.let { c ->
            val id = selectedPlanId ?: return@let null
            // A selected plan missing from the catalog gives null (unknown), so walletCovers is
            // false.
            c.plan(id)?.let { walletShortBy(c, it) }
        }

    /** Fetch the catalog. A rejected stored token drops the session and
     *  retries anonymously.
     *  @return true when the catalog is Ready. */
    private suspend fun fetchCatalog(): Boolean {
        if (!brand.inAppStore) return false
        if (catalog !is CatalogUi.Ready) setCatalog(CatalogUi.Loading)
        // Snapshot so the renewal stored in state matches the request actually sent.
        val renewal = renewRef
        var result = client.catalog(state.token, renewal)
        // Service forgotten server-side: fall back to the full catalog.
        if (result is StoreResult.Failed && result.code == "subscription_not_found") {
            result = client.catalog(state.token)
        }
        // A rejected token degrades to the anonymous catalog — only when a
        // session actually existed.
        if (result is StoreResult.Failed && result.unauthorized && state.token != null) {
            // The session is dropped before the retry, which passes null explicitly rather than
            // re-reading the token.
            dropSession()
            result = client.catalog(null)
        }
        val ui: CatalogUi = when (result) {
            is StoreResult.Ok -> {
                val c = result.value
                // Carry the cached wallet balance forward when the reply has none.
                update { st ->
                    st.copy(
                        wallet = c.wallet ?: st.wallet,
                        renew = renewal ?: st.renew,
                    )
                }
                if (!c.enabled) {
                    CatalogUi.Closed
                } else {
                    // A method the catalog no longer offers falls back to its first method, or
                    // "card" when it lists none.
                    if (!c.offers(method)) setMethod(c.methods.firstOrNull()?.id ?: "card")
                    CatalogUi.Ready(c)
                }
            }
            is StoreResult.Failed ->
                if (result.status == 404 || result.code == "disabled") {
                    // Store paused or not found: show it closed.
                    update { it.copy(renew = null) }
                    CatalogUi.Closed
                } else {
                    CatalogUi.Failed(issueOf(result))
                }
            StoreResult.Offline ->
                CatalogUi.Failed(StoreIssue(StoreProblem.Offline))
        }
        setCatalog(ui)
        return catalog is CatalogUi.Ready
    }

    /** Escalates a credit-short wallet choice to card, but only when the
     *  catalog still offers card. */
    fun choosePlan(planId: String?) {
        setSelectedPlanId(planId)
        setPlaceIssue(null)
        // Unknown shortfall counts as 0 here, so the method is only changed on a known deficit.
        if (method == "wallet" && (walletShort() ?: 0L) > 0L) {
            val reachable = (catalog as? CatalogUi.Ready)?.catalog?.offers("card") == true
            if (reachable) setMethod("card")
        }
    }

    /** Choosing the wallet method while the wallet falls short degrades to
     *  card (when the catalog still offers it) with the plain
     *  insufficient notice. */
    fun chooseMethod(id: String) {
        val short = if (id == "wallet") walletShort() else null
        if (short != null && short > 0L) {
            val reachable = (catalog as? CatalogUi.Ready)?.catalog?.offers("card") == true
            if (reachable) setMethod("card")
            // The notice is set even when card is not offered; the method then stays unchanged.
            setPlaceIssue(StoreIssue(StoreProblem.Insufficient))
            return
        }
        setMethod(id)
        setPlaceIssue(null)
    }

}
