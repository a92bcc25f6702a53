package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.model.UpdateUi

@Immutable
internal data class AccountUiState(
    val displayName: String = "",
    val signedIn: Boolean = false,
    val subscriptions: List<SubscriptionCardUi> = emptyList(),
    val selectedServiceId: String? = null,
    val walletEnabled: Boolean = false,
    val storeRow: Boolean = false,
    val giftRowTitle: Copy? = null,
    val referralAvailable: Boolean = false,
    val update: UpdateUi? = null,
    val unreadNotifications: Int = 0,
    val appVersion: String = "",
    val blockedReason: String? = null,
    val reseller: ResellerUi? = null,
    val loading: Boolean = false,
    val loadError: Boolean = false,
    /** Showing offline data. */
    val offline: Boolean = false,
    /** Id of the renewal that is being waited on. */
    val renewalWaitingId: String? = null,
) {
    /** The in-use subscription, else the selected one, else the first. */
    val primary: SubscriptionCardUi?
        get() = subscriptions.firstOrNull { it.inUse }
            ?: subscriptions.firstOrNull { it.id == selectedServiceId }
            ?: subscriptions.firstOrNull()

    /** The service summary of each subscription, in the same order. */
    val services: List<ServiceSummary> get() = subscriptions.map { it.service }
}
