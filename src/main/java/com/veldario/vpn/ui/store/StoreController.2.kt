package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.PairRequestBody
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.core.store.StoredPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Stable
class StoreController(
    private val scope: CoroutineScope,
    vault: StoreVault,
    private val client: AppStoreClient,
    private val device: suspend () -> StoreDevice,
    private val openBot: (String, String) -> Unit,
    private val brand: AppBrand,
    // Whether resume() ends with a gift check.
    private val autoChecks: Boolean = false,
    private val clock: () -> Long = System::currentTimeMillis,
    // Fallback wait between link polls.
    private val pairPollFloorMs: Long = 3_000,
) {
    private var state: StoreVaultState = vault.load()

    private var pairJob: Job? = null
    private var resumed = false

    /**
     * Where to send the user once the link lands.
     */
    private var afterLink: String? = null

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

}
