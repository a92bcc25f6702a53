package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.core.store.StoredPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
class StoreController(
  private val scope: CoroutineScope,
  private val client: AppStoreClient,
  private val device: suspend () -> StoreDevice,
  private val brand: AppBrand,
  private val autoChecks: Boolean = true,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val pairPollFloorMs: Long,
) {

  private var state: StoreVaultState = StoreVaultState()

  private var afterLink: String? = null

  /**
   * The "bring your existing store account" link: show the pairing code, then poll its status until
   * it is approved, ends, or its time runs out.
   */
  private suspend fun pollPair(pair: StoredPair, initialEvery: Long) {
    setLink(LinkUi.Waiting(pair.code, pair.botUrl, pair.expiresAtMillis))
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
    update { it.copy(pendingPair = null) }
    setLink(LinkUi.Failed(StoreIssue(StoreProblem.PairExpired)))
  }

  /** Claim the session a newly-linked pair produced, then do whatever was waiting on that account. */
  private suspend fun consume(pair: StoredPair) {
    val dev = device()
    when (val reply = client.consumePair(pair.pairId, dev.installId)) {
      is StoreResult.Ok -> {
        update { it.copy(pendingPair = null, token = reply.value.token, email = reply.value.email ?: it.email) }
        setLink(LinkUi.Linked)
        val then = afterLink
        // Cleared before acting, so the pending action runs at most once per link.
        afterLink = null
        when (then) {
          "store" -> { scope.launch { if (fetchCatalog() && selectedPlanId != null) { if (walletCovers()) placeOrder() else chooseMethod("wallet") } } }
          "gift" -> { claimGift() }
        }
      }
      is StoreResult.Failed -> {
        update { it.copy(pendingPair = null) }
        setLink(LinkUi.Failed(issueOf(reply)))
      }
      // Unlike Failed, going offline leaves pendingPair in place.
      StoreResult.Offline -> setLink(LinkUi.Failed(StoreIssue(StoreProblem.Offline)))
    }
  }

  private fun dropSession() {
    update { it.copy(token = null, pendingPair = null, paymentState = StorePaymentState.Idle, giftOffered = null, giftState = GiftClaimState.Idle) }
    setLink(LinkUi.Unlinked)
  }

  // ——— Gift offer ————————————————————————————————————————————————

  /** Ask the server whether this install is offered a gift. */
  fun checkGift() {
    if (!brand.installGift) return
    scope.launch {
      val dev = device()
      // Without a device hash, no gift request is sent.
      if (dev.deviceHash == null) return@launch
      val reply = client.gift(installId = dev.installId, deviceHash = dev.deviceHash, token = state.token)
      if (reply is StoreResult.Ok) setGift(giftUiOf(reply.value, gift))
    }
  }

  // ——— Lifecycle —————————————————————————————————————————————————

  fun refreshOffer() {
    if (!autoChecks) return
    checkGift()
  }
}
