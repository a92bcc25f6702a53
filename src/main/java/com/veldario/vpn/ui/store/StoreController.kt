package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.StoreVault
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.ui.copy.Copy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
    private var openOrderPage: (String) -> Unit = { }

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
    }
}
