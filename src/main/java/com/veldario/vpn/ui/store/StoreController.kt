package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.Preferences
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.BugReportLinks
import com.veldario.vpn.core.bugreport.subscriptionRef
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.GiftClaimBody
import com.veldario.vpn.core.store.GiftInfo
import com.veldario.vpn.core.store.PairRequestBody
import com.veldario.vpn.core.store.PendingOrder
import com.veldario.vpn.core.store.ReceiptFile
import com.veldario.vpn.core.store.StatusOnly
import com.veldario.vpn.core.store.StoreOrder
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVault
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.core.store.StoredOrder
import com.veldario.vpn.core.store.StoredPair
import com.veldario.vpn.ui.copy.Copy
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
class StoreController(
    private val scope: CoroutineScope,
    private val client: AppStoreClient,
    private val vault: StoreVault,
    private val device: suspend () -> StoreDevice,
    private val importLink: suspend (uri: String, name: String) -> Boolean,
    private val openBot: (deepLink: String, fallbackUrl: String) -> Unit,
    private val brand: AppBrand = AppBrand.current,
    private val autoChecks: Boolean = false,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val reviewDelays: List<Long> = listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L),
    private val pairPollFloorMs: Long = 2_000L,
    // Generates the key for a new order.
    private val newOrderKey: () -> String = { UUID.randomUUID().toString() },
) {
    // Read once at construction; afterwards the in-memory copy is the source and each update
    // writes it back.
    private var state: StoreVaultState = vault.load()

    // Starts from the persisted token, so a saved token shows as linked before any network call.
    var link by mutableStateOf<LinkUi>(if (state.token != null) LinkUi.Linked else LinkUi.Unlinked)
        private set
    var gift by mutableStateOf<GiftUi>(GiftUi.Hidden)
        private set
    var catalog by mutableStateOf<CatalogUi>(CatalogUi.Loading)
        private set
    var selectedPlanId by mutableStateOf<String?>(null)
    // Same value as METHOD_CARD.
    var method by mutableStateOf("card")
    var placing by mutableStateOf(false)
        private set
    var placeIssue by mutableStateOf<StoreIssue?>(null)
        private set
    var order by mutableStateOf<OrderUi?>(null)
        internal set

    var storeLive by mutableStateOf(state.storeLive)
        private set
    var cheapestPrice by mutableStateOf(state.cheapestPrice)
        private set
    var giftRef by mutableStateOf(state.giftRef)
        private set
    var giftCardClosed by mutableStateOf(state.giftCardClosed)
        private set

    var renewName by mutableStateOf<Copy?>(null)
        private set
    // Plain field rather than Compose state, so setting it alone triggers no recomposition.
    var renewRef: String? = null
        private set

    private var pairJob: Job? = null
    private var pollJob: Job? = null
    private var resumed = false
    private var afterLink: String? = null
    var openOrderPage: (String) -> Unit = { }

    val enabled: Boolean
        get() = brand.inAppStore

    val linked: Boolean
        get() = state.token != null

    // Replace, persist, then mirror, so the observable copies never show a value that has not been
    // saved; the mirrored fields change only through here.
    private fun update(transform: (StoreVaultState) -> StoreVaultState) {
        state = transform(state)
        vault.save(state)
        // Mirror the persisted fields into observable state.
        storeLive = state.storeLive
        cheapestPrice = state.cheapestPrice
        giftRef = state.giftRef
        giftCardClosed = state.giftCardClosed
    }

    // Bring back in-progress work from the vault, once, and only for a brand with a store or an
    // install gift.
    fun resume() {
        if (resumed || (!brand.inAppStore && !brand.installGift)) return
        // Set before the launch, so a second call returns at once even while the first is still
        // running.
        resumed = true
        scope.launch {
            // Finish a gift import that was left pending.
            state.giftPendingUrl?.let { importGift(it, gb = 10, days = 10) }
            // A pairing left in the vault is followed while it is still valid, otherwise dropped.
            state.pair?.let { saved -> if (saved.expiresAtMillis > clock()) follow(saved) else update { it.copy(pair = null) } }
            state.token?.let { token ->
                state.openOrders.forEach { refreshStored(it.orderId, token) }
                // Recover a gift claim that did not finish.
                if (state.giftClaimPending) recoverGiftClaim(token)
                // A recent pending order is adopted quietly; a stale one is dropped.
                state.pendingOrder?.let {
                    // Only an order placed less than nine minutes ago (540,000 ms) is adopted.
                    if (clock() - it.createdAtMillis < 9 * 60 * 1000L) adoptPlaced(it, token, quiet = true)
                    else update { st -> st.copy(pendingOrder = null) }
                }
            }
            if (autoChecks) checkGift()
        }
    }

    fun startLink(then: String = "") {
        // Keep the reason the flow was started for, so that reopening it, it carries the same meaning.
        afterLink = then.ifBlank { afterLink }
        // A live wait reopens the bot with the link already issued instead of asking for a new
        // code, so the pairing the user may be finishing stays valid.
        if ((link as? LinkUi.Waiting)?.let { pairJob?.isActive } == true) {
            val waiting = link as LinkUi.Waiting
            openBot(telegramAppUri(waiting.botUrl), waiting.botUrl)
            return
        }
        // Cancelling first keeps a single poll running; a stale one cannot overwrite the new
        // pair's state.
        pairJob?.cancel()
        pairJob = scope.launch {
            link = LinkUi.Requesting
            val dev = device()
            when (val r = client.requestPair(PairRequestBody(dev.installId, dev.deviceHash, dev.platform, dev.model))) {
                is StoreResult.Ok -> {
                    val p = r.value
                    val url = pairBotUrl(p.botUrl, p.code, brand)
                    // An expiry the parser cannot read becomes ten minutes from now, so a saved
                    // pair still ages out on resume.
                    val expires = parseInstant(p.expiresAt) ?: (clock() + 10 * 60 * 1000L)
                    // Save before opening the bot: if the app dies in between, the saved pair gets
                    // picked up later by the follow.
                    // Pass afterLink as then, so reopening the flow after a close keeps the destination.
                    val pair = StoredPair(p.pairId, url, p.code, expires, then = afterLink.orEmpty())
                    update { it.copy(pair = pair) }
                    openBot(telegramAppUri(url), url)
                    // A hint missing from the answer falls back to the floor rather than zero.
                    val every = p.pollAfterMs ?: pairPollFloorMs
                    pollPair(pair, every)
                }
                is StoreResult.Failed -> link = LinkUi.Failed(issueOf(r))
                StoreResult.Offline -> link = LinkUi.Failed(StoreIssue(StoreProblem.Offline))
            }
        }
    }

    fun cancelLink() {
        pairJob?.cancel()
        update { it.copy(pair = null) }
        // The user closed before the link: also drop the destination they started from.
        afterLink = null
        // An already linked state survives a cancel.
        if (link !is LinkUi.Linked) link = LinkUi.Unlinked
    }

    private fun follow(pair: StoredPair) {
        // A blank saved destination is kept as null, not as an empty string.
        afterLink = pair.then.ifBlank { null }
        pairJob?.cancel()
        // No poll hint is stored with the pair, so a resumed follow waits the floor interval.
        pairJob = scope.launch { pollPair(pair, pairPollFloorMs) }
    }

    /**
      * The "bring your existing store account" link: show the pairing code, then poll its status until
      * it is approved, ends, or its time runs out.
      */
    private suspend fun pollPair(pair: StoredPair, initialEvery: Long) {
        link = LinkUi.Waiting(pair.code, pair.botUrl, pair.expiresAtMillis)
        // The interval is clamped to pairPollFloorMs..10 s, so 500 with a 2000 floor polls every 2000
        // ms. A floor above 10_000 makes coerceIn throw.
        val wait = initialEvery.coerceIn(pairPollFloorMs, 10_000L)
        var every = wait
        while (clock() < pair.expiresAtMillis) {
            delay(every)
            val reply = client.pairStatus(pair.pairId)
            // Reset every round, so the 5-second backoff lasts only while replies stay rate-limited.
            every = wait
            // Back off while the server rate-limits this path.
            if (reply is StoreResult.Failed && (reply.status == 429 || reply.code == "rate_limited")) every = maxOf(wait, 5_000L)
            when ((reply as? StoreResult.Ok)?.value?.status) {
                "approved" -> { consume(pair); return }
                "expired", "cancelled" -> break
                // A 404 ends polling; any other failure keeps polling until expiry.
                null -> if ((reply as? StoreResult.Failed)?.status == 404) break
            }
        }
        // Timeout, "expired", "cancelled" and 404 all end up here.
        update { it.copy(pair = null) }
        link = LinkUi.Failed(StoreIssue(StoreProblem.PairExpired))
    }

    /** Claim the session a newly-linked pair produced, then do whatever was waiting on that account. */
    private suspend fun consume(pair: StoredPair) {
        val dev = device()
        when (val reply = client.consumePair(pair.pairId, dev.installId)) {
            is StoreResult.Ok -> {
                update { it.copy(pair = null, token = reply.value.token, displayName = reply.value.user?.displayName ?: it.displayName) }
                link = LinkUi.Linked
                val then = afterLink
                // Cleared before acting, so the pending action runs at most once per link.
                afterLink = null
                when (then) {
                    "store" -> { scope.launch { if (fetchCatalog() && selectedPlanId != null) { if (walletCovers()) placeOrder() else chooseMethod("wallet") } } }
                    "gift" -> { claimGift() }
                }
            }
            is StoreResult.Failed -> {
                update { it.copy(pair = null) }
                link = LinkUi.Failed(issueOf(reply))
            }
            // Unlike Failed, going offline leaves pendingPair in place.
            StoreResult.Offline -> link = LinkUi.Failed(StoreIssue(StoreProblem.Offline))
        }
    }

    private fun dropSession() {
        update { it.copy(token = null, pair = null, giftClaimPending = false) }
        link = LinkUi.Unlinked
    }

    // ——— Gift offer ————————————————————————————————————————————————

    /** Ask the server whether this install is offered a gift. */
    fun checkGift() {
        if (!brand.installGift) return
        scope.launch {
            val dev = device()
            // Without a device hash, no gift request is sent.
            if (dev.deviceHash == null) return@launch
            val reply = client.gift(installId = dev.installId, deviceHash = dev.deviceHash, bearer = state.token)
            if (reply is StoreResult.Ok) gift = giftUiOf(reply.value, gift)
        }
    }

    // ——— Lifecycle —————————————————————————————————————————————————

    fun refreshOffer() {
        if (!autoChecks) return
        checkGift()
    }

    // Claims the install gift for this device, polling while provisioning is pending,
    // and maps the final result onto the gift UI.
    fun claimGift() {
        if (!brand.installGift) return
        val (gb, days) = giftSize()
        val token = state.token
        if (token == null) {
            startLink("gift"); return
        }
        gift = GiftUi.Claiming(gb, days)
        scope.launch {
            val d = device()
            val hash = d.deviceHash
            // Without a device hash no claim body can be built, so the gift is hidden instead of
            // failing.
            if (hash == null) {
                gift = GiftUi.Hidden; return@launch
            }
            val body = GiftClaimBody(d.installId, hash, d.platform, d.model, d.versionCode)
            update { it.copy(giftClaimPending = true) }
            var r = client.claimGift(body, token)
            var polls = 0
            // At most 13 retries; the last delay is reused once the list runs out.
            while (r.isProvisioningPending() && polls < 13) {
                // reviewDelays must not be empty, or indexing throws. With three delays, polls 0,
                // 1 and 2 use them in order and polls 3 to 12 reuse the third.
                delay(reviewDelays[polls.coerceAtMost(reviewDelays.lastIndex)])
                polls++
                r = client.claimGift(body, token)
            }
            // An unclear reply may still have created a claim, so the existing claim is looked up
            // before any result is shown. If that lookup imports a gift, nothing below runs.
            if (r.isUnclear() && recoverGiftClaim(token)) return@launch
            // After an unclear reply, claiming is left set here. Recovery clears it only when the
            // server says the device is eligible or the gift is disabled.
            if (!r.isUnclear()) {
                update { it.copy(giftClaimPending = false) }
            }
            when (r) {
                is StoreResult.Ok -> {
                    val url = r.value.subscriptionUrl
                    // A success with no usable URL has nothing to import, so it is shown as a
                    // server problem.
                    if (url.isNullOrBlank()) {
                        gift = GiftUi.Failed(gb, days, StoreIssue(StoreProblem.Server))
                    } else {
                        update { it.copy(giftPendingUrl = url, giftClaimPending = false) }
                        importGift(url, r.value.dataGb, r.value.days)
                    }
                }
                is StoreResult.Failed -> {
                    val code = r.code
                    when {
                        // Reset the gift to its offer before linking starts again, so a new claim
                        // starts from a fresh session.
                        r.unauthorized -> {
                            dropSession(); gift = GiftUi.Offer(gb, days); startLink("gift")
                        }
                        code == CODE_DISABLED -> gift = GiftUi.Hidden
                        // The reply is still pending after all 13 retries.
                        r.isProvisioningPending() ->
                            gift = GiftUi.Failed(gb, days, StoreIssue(StoreProblem.Preparing))
                        code != null && code in USED_CODES -> gift = GiftUi.Used(code)
                        else -> gift = GiftUi.Failed(gb, days, issueOf(r))
                    }
                }
                StoreResult.Offline ->
                    gift = GiftUi.Failed(gb, days, StoreIssue(StoreProblem.Offline))
            }
        }
    }

    // Looks up an existing claim after an unclear claim reply.
    // Returns true once a claimed gift has been imported.
    private suspend fun recoverGiftClaim(token: String): Boolean {
        val d = device()
        val info = when (val r = client.gift(d.installId, d.deviceHash, token)) {
            is StoreResult.Ok -> r.value
            is StoreResult.Failed -> return false
            StoreResult.Offline -> return false
        }
        val url = info.claim?.subscriptionUrl?.takeIf { it.isNotBlank() }
        if (url == null) {
            // An eligible device has no claim yet, and a disabled gift cannot be claimed, so
            // neither has a claim still in progress.
            if (info.eligible || !info.enabled) update { it.copy(giftClaimPending = false) }
            return false
        }
        update { it.copy(giftPendingUrl = url) }
        importGift(url, info.dataGb, info.days)
        return true
    }

    /** Imports the gift link, then shows the claimed gift with the cheapest
     *  price when the store is live. */
    private suspend fun importGift(url: String, gb: Int, days: Int) {
        // Claiming is shown before the import starts; the failure path keeps the same size so the
        // card can offer a retry.
        gift = GiftUi.Claiming(gb, days)
        if (!importLink(url, "\u0647\u062f\u06cc\u0647")) {
            gift = GiftUi.Failed(gb, days, StoreIssue(StoreProblem.ImportFailed))
            return
        }
        // giftRef is recorded only after a successful import, so isGift never matches a link that
        // failed; the pending link is then done.
        update { it.copy(giftRef = subscriptionRef(url), giftPendingUrl = null) }
        // Without a known price, fetch the catalog once so the done card can show one.
        if (state.cheapestPrice == null && brand.inAppStore) {
            (client.catalog(state.token) as? StoreResult.Ok)?.value?.let { c ->
                update { it.copy(cheapestPrice = c.cheapestPrice) }
            }
        }
        val cheapest = state.cheapestPrice
        // The price appears only while the store is live; it stays null if the catalog fetch above
        // failed.
        gift = GiftUi.Done(gb, days, if (state.storeLive) cheapest else null)
    }

    fun acknowledgeGift() {
        // Only finished cards dismiss; Offer, Claiming and Failed stay visible.
        if (gift is GiftUi.Done || gift is GiftUi.Used) gift = GiftUi.Hidden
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
        renewName = if (renewSubscriptionRef != null) name else null
        placeIssue = null
        loadCatalog()
    }

    fun loadCatalog() {
        if (!brand.inAppStore) return
        // A Ready catalog stays on screen during a refresh instead of flashing Loading.
        if (catalog !is CatalogUi.Ready) catalog = CatalogUi.Loading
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
        if (catalog !is CatalogUi.Ready) catalog = CatalogUi.Loading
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
                // Carry the cached cheapest price forward when the reply has none.
                update { st ->
                    st.copy(
                        cheapestPrice = c.cheapestPrice ?: st.cheapestPrice,
                        storeLive = c.enabled,
                    )
                }
                if (!c.enabled) {
                    CatalogUi.Closed
                } else {
                    // A method the catalog no longer offers falls back to its first method, or
                    // "card" when it lists none.
                    if (!c.offers(method)) method = c.methods.firstOrNull()?.id ?: "card"
                    CatalogUi.Ready(c)
                }
            }
            is StoreResult.Failed ->
                if (result.status == 404 || result.code == "disabled") {
                    // Store paused or not found: show it closed.
                    update { it.copy(storeLive = false) }
                    CatalogUi.Closed
                } else {
                    CatalogUi.Failed(issueOf(result))
                }
            StoreResult.Offline ->
                CatalogUi.Failed(StoreIssue(StoreProblem.Offline))
        }
        catalog = ui
        return catalog is CatalogUi.Ready
    }

    /** Escalates a credit-short wallet choice to card, but only when the
     *  catalog still offers card. */
    fun choosePlan(planId: String?) {
        selectedPlanId = planId
        placeIssue = null
        // Unknown shortfall counts as 0 here, so the method is only changed on a known deficit.
        if (method == "wallet" && (walletShort() ?: 0L) > 0L) {
            val reachable = (catalog as? CatalogUi.Ready)?.catalog?.offers("card") == true
            if (reachable) method = "card"
        }
    }

    /** Choosing the wallet method while the wallet falls short degrades to
     *  card (when the catalog still offers it) with the plain
     *  insufficient notice. */
    fun chooseMethod(id: String) {
        val short = if (id == "wallet") walletShort() else null
        if (short != null && short > 0L) {
            val reachable = (catalog as? CatalogUi.Ready)?.catalog?.offers("card") == true
            if (reachable) method = "card"
            // The notice is set even when card is not offered; the method then stays unchanged.
            placeIssue = StoreIssue(StoreProblem.Insufficient)
            return
        }
        method = id
        placeIssue = null
    }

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
                renewRef = renewRef,
                createdAtMillis = now,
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
                    renewRef = renewRef, createdAtMillis = clock(),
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
            if (sent.isUnclear()) {
                val adopted = adoptPlaced(pending, token, quiet = false)
                if (adopted != null) sent = StoreResult.Ok(adopted)
            }
            placing = false
            // The pending order is kept only when the outcome stays unclear, so the next attempt
            // for the same plan, method and ref sends the same key again.
            if (!sent.isUnclear()) update { it.copy(pendingOrder = null) }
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
                        update { it.copy(storeLive = false) }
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
                    imported = it.imported, aka = it.aka.toSet())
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
        order = current.copy(uploading = true, issue = null)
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
                    advanced.copy(order = orderNow, uploading = false, issue = null)
                }
                is StoreResult.Failed -> now.copy(uploading = false, issue = issueOf(reply))
                StoreResult.Offline -> now.copy(uploading = false,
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

    private suspend fun refresh(orderId: String, token: String) {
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
    private suspend fun refreshStored(orderId: String, token: String) {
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

    private fun followReview(orderId: String, token: String) {
        // Only one follow runs at a time; a review seen while one is still active starts nothing
        // new.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            for (wait in reviewDelays) {
                delay(wait)
                val id = state.storedOf(orderId)?.orderId ?: orderId
                refresh(id, token)
                if (state.storedOf(id)?.status != "review") break
            }
        }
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
        update { keep(o, it) }
    }

    /** Move the stored order [oldId] to [newId], keeping [oldId] among its aliases. */
    private fun StoreVaultState.rekey(oldId: String, newId: String): StoreVaultState {
        val old = storedOf(oldId) ?: return this
        return withOrder(old.copy(orderId = newId, aka = (old.aka + oldId).distinct()))
    }

    /** Mark the stored order imported, with the link it was imported from. */
    private fun StoreVaultState.markImported(o: StoreOrder, link: String): StoreVaultState =
        withOrder((storedOf(o.orderId) ?: StoredOrder(o.orderId, o.status)).copy(subscriptionUrl = link, imported = true))

    /** Store an order, keeping the title, subscription link, import flag and aliases already known for it. */
    private fun keep(o: StoreOrder, s: StoreVaultState): StoreVaultState {
        // The old record is read before writing, so the replacement can inherit what the new order
        // lacks.
        val old = s.storedOf(o.orderId)
        // Id and status always come from the new order; the import flag and aliases always come
        // from the old record.
        return s.withOrder(
            StoredOrder(
                orderId = o.orderId,
                status = o.status,
                title = o.plan?.titleFa?.takeIf { it.isNotBlank() } ?: old?.title.orEmpty(),
                subscriptionUrl = o.subscriptionUrl ?: old?.subscriptionUrl,
                imported = old?.imported ?: false,
                aka = old?.aka ?: emptyList()
            )
        )
    }

    interface Host {
        val tunnelReady: Boolean

        val tunnelBusy: Boolean

        val save: SaveChecks

        val prefs: Preferences

        val hasProfiles: Boolean

        val onConnect: () -> Unit

        val onOpenSubscriptions: () -> Unit

        fun onMessage(text: String?)

        fun openWeb(webLink: String)

        fun copy(text: String)

        fun tell(messageId: Int)

        fun bugEvent(tag: String, detail: String)
    }

    companion object {
        const val METHOD_CARD = "card"
        const val METHOD_WALLET = "wallet"
        const val THEN_GIFT = "gift"
        const val THEN_STORE = "store"
        const val GIFT_NICKNAME = "\u0647\u062f\u06cc\u0647"
        const val GIFT_DEFAULT_GB = 10
        const val GIFT_DEFAULT_DAYS = 10

        /**
         * 600,000 ms, 10 minutes.
         */
        private const val DEFAULT_PAIR_TTL_MS = 600_000L
        private const val MAX_PAIR_POLL_MS = 10_000L
        private const val PROVISIONING_RETRIES = 13
        private const val ORDER_IN_PROGRESS_WAIT_MS = 5_000L
        const val ADOPT_LIMIT = 3
        /**
         * 15 × 60,000 = 900,000 ms, a 15-minute window.
         */
        private const val ADOPT_WINDOW_MS = 15 * 60_000L
        private const val PAIR_BACKOFF_MS = 5_000L

        private val USED_CODES = setOf("device_used", "account_used", "install_used", "cap_reached", "account_too_new")
        private const val CODE_DISABLED = "disabled"

        /**
        * Maps a failed store reply to the issue shown to the user: rate limiting first,
        * then an insufficient wallet, else a generic server problem.
        */
        fun issueOf(reply: StoreResult.Failed): StoreIssue =
            when {
                // Status 429 is checked before any code, so a 429 that carries
                // "insufficient_wallet" is still reported as rate limited.
                reply.status == 429 || reply.code == "rate_limited" ->
                    StoreIssue(StoreProblem.RateLimited, reply.messageFa, reply.messageEn)
                reply.code == "insufficient_wallet" ->
                    StoreIssue(StoreProblem.Insufficient, reply.messageFa, reply.messageEn)
                else -> StoreIssue(StoreProblem.Server, reply.messageFa, reply.messageEn)
            }

        /**
        * Build the pairing bot link: a server value is honoured only when it is a link to the
        * `{brand.botUsername}` bot that carries a `start=` parameter. Otherwise the brand bot link
        * for a well-formed code is used, or the plain brand bot link.
        */
        fun pairBotUrl(serverUrl: String?, code: String, brand: AppBrand): String {
            val trusted = serverUrl?.trim()?.takeIf { isBrandBotLink(it, brand) }
            // A brand link without "start=" is not used as is; it falls through to the link built
            // from the code.
            if (trusted != null && trusted.contains("start=")) return trusted
            // The code must be 4 to 64 letters, digits, underscores or hyphens: "ab12" gives the
            // "apppair_ab12" start value, while "ab" or a code with a space gets the plain bot
            // link.
            return if (code.matches(Regex("^[A-Za-z0-9_-]{4,64}$"))) {
                brand.botWebUri("apppair_$code")
            } else {
                // A null link from the brand becomes an empty string, so callers always get a
                // String.
                brand.botWebUri()
            }.orEmpty()
        }

        /**
        * The trust rule for honouring a server-returned Telegram bot link, in one place:
        * it must pass [BugReportLinks.safeBotLink] AND its path's first segment must be the
        * brand bot, case-insensitively. Anything else is free text, not a link this app will open.
        */
        fun isBrandBotLink(link: String, brand: AppBrand): Boolean =
            BugReportLinks.safeBotLink(link) != null &&
                link.substringAfter("://").substringAfter('/').substringBefore('?').trim('/')
                    .equals(brand.botUsername, ignoreCase = true)

        /** Prefer the app form of a Telegram link when one can be built; else the web link itself. */
        fun telegramAppUri(webLink: String): String =
            BugReportLinks.openPair(webLink)?.first ?: webLink

        /** Parse an ISO-8601 store timestamp to epoch ms, or null when absent/unparseable. */
        fun parseInstant(value: String?): Long? {
            // Null, empty or whitespace-only input returns null without trying to parse.
            val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // A parse failure yields null instead of throwing, so a malformed timestamp never
            // breaks the caller.
            return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
        }

        /**
        * Find this order's own card by the key echoed on the order. When no order carries the key,
        * fall back to a key-less order that no stored card already matches: same plan, a watched
        * status, and created within 15 minutes of [now]. A missing or unparseable time does not
        * disqualify; a parseable time outside the window does.
        */
        fun adoptable(
            recent: List<StoreOrder>,
            pending: PendingOrder,
            known: List<StoredOrder>,
            now: Long
        ): StoreOrder? =
            recent.firstOrNull { it.clientOrderKey == pending.key && it.orderId.isNotBlank() }
                ?: recent.firstOrNull { order ->
                    order.orderId.isNotBlank() &&
                        order.clientOrderKey == null &&
                        order.plan?.id == pending.planId &&
                        known.none { it.matches(order.orderId) } &&
                        order.status in setOf("awaiting_payment", "review", "delivered") &&
                        parseInstant(order.createdAt)?.let { now - it in -15 * 60_000L..15 * 60_000L } != false
                }

        /**
        * How a gift answer shapes the gift card. A claim in progress or finished keeps
        * the current card; only a known used reason shows the used card.
        */
        fun giftUiOf(
            info: GiftInfo,
            previous: GiftUi = GiftUi.Hidden
        ): GiftUi = when {
            // An in-flight or finished claim is never replaced by a refresh.
            previous is GiftUi.Claiming || previous is GiftUi.Done -> previous
            // Checked before eligibility, so a disabled gift stays hidden even when the answer
            // says eligible.
            !info.enabled -> GiftUi.Hidden
            info.eligible -> GiftUi.Offer(dataGb = info.dataGb, days = info.days)
            // The reason is non-null here because null is not in USED_CODES, so the non-null
            // assertion cannot throw.
            info.reason in USED_CODES -> GiftUi.Used(info.reason!!)
            else -> GiftUi.Hidden // unknown reason: never invent an offer
        }

        /** The server accepted the order but has not provisioned it yet. */
        private fun StoreResult<*>.isProvisioningPending(): Boolean =
            this is StoreResult.Failed &&
                (code == "provisioning_pending" || status == 503 && code == null)

        /**
        * A failure where the server may well have processed the request but the answer was
        * lost: offline, a timeout, a server error, or no status and no code.
        */
        private fun StoreResult<*>.isUnclear(): Boolean =
            this is StoreResult.Offline ||
                this is StoreResult.Failed &&
                (status == 408 || status >= 500 || (status == 0 && code == null))
    }
}
