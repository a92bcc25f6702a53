package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.GiftClaimBody
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
class StoreController(
    private val scope: CoroutineScope,
    internal val client: AppStoreClient,
    private val device: suspend () -> StoreDevice,
    private val brand: AppBrand,
    internal val reviewDelays: List<Long>,
    private var state: StoreVaultState,
) {
    // Claims the install gift for this device, polling while provisioning is pending,
    // and maps the final result onto the gift UI.
    fun claimGift() {
        if (!brand.installGift) return
        val (gb, days) = giftSize()
        val token = state.token
        if (token == null) {
            startLink("gift"); return
        }
        setGift(GiftUi.Claiming(gb, days))
        scope.launch {
            val d = device()
            val hash = d.deviceHash
            // Without a device hash no claim body can be built, so the gift is hidden instead of
            // failing.
            if (hash == null) {
                setGift(GiftUi.Hidden); return@launch
            }
            val body = GiftClaimBody(d.installId, hash, d.platform, d.model, d.versionCode)
            update { it.copy(claiming = true) }
            var r = client.claimGift(body, token)
            var polls = 0
            // At most 13 retries; the last delay is reused once the list runs out.
            while (isProvisioningPending(r) && polls < 13) {
                // reviewDelays must not be empty, or indexing throws. With three delays, polls 0,
                // 1 and 2 use them in order and polls 3 to 12 reuse the third.
                delay(reviewDelays[polls.coerceAtMost(reviewDelays.lastIndex)])
                polls++
                r = client.claimGift(body, token)
            }
            // An unclear reply may still have created a claim, so the existing claim is looked up
            // before any result is shown. If that lookup imports a gift, nothing below runs.
            if (isUnclear(r) && recoverGiftClaim(token)) return@launch
            // After an unclear reply, claiming is left set here. Recovery clears it only when the
            // server says the device is eligible or the gift is disabled.
            if (!isUnclear(r)) {
                update { it.copy(claiming = false) }
            }
            when (r) {
                is StoreResult.Ok -> {
                    val url = r.value.subscriptionUrl
                    // A success with no usable URL has nothing to import, so it is shown as a
                    // server problem.
                    if (url.isNullOrBlank()) {
                        setGift(GiftUi.Failed(gb, days, StoreIssue(StoreProblem.Server)))
                    } else {
                        update { it.copy(subscriptionUrl = url, claiming = false) }
                        importGift(url, r.value.dataGb, r.value.days)
                    }
                }
                is StoreResult.Failed -> {
                    val code = r.code
                    when {
                        // Reset the gift to its offer before linking starts again, so a new claim
                        // starts from a fresh session.
                        r.unauthorized -> {
                            dropSession(); setGift(GiftUi.Offer(gb, days)); startLink("gift")
                        }
                        code == CODE_DISABLED -> setGift(GiftUi.Hidden)
                        // The reply is still pending after all 13 retries.
                        isProvisioningPending(r) ->
                            setGift(GiftUi.Failed(gb, days, StoreIssue(StoreProblem.Preparing)))
                        code != null && code in USED_CODES -> setGift(GiftUi.Used(code))
                        else -> setGift(GiftUi.Failed(gb, days, issueOf(r)))
                    }
                }
                StoreResult.Offline ->
                    setGift(GiftUi.Failed(gb, days, StoreIssue(StoreProblem.Offline)))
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
            if (info.eligible || !info.enabled) update { it.copy(claiming = false) }
            return false
        }
        update { it.copy(subscriptionUrl = url) }
        importGift(url, info.dataGb, info.days)
        return true
    }

    companion object {
        private const val CODE_DISABLED = "disabled"

        private val USED_CODES = setOf("gift_used", "gift_not_eligible")
    }
}
