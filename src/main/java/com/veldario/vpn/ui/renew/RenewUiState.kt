package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.model.ServiceSummary

/** UI state of the renew screen.
 *
 * [selectedId] the id of the service the user chose, or null. */
@Immutable
data class RenewUiState(
    val services: List<ServiceSummary>,
    val selectedId: String?,
    val walletEnabled: Boolean,
    val loading: Boolean = false,
    /** Id of the row currently waiting on a handoff, or null. */
    val waitingId: String? = null,
    /** Whether the service could not be reached. */
    val offline: Boolean = false,
    /** Whether the VPN tunnel is active. */
    val vpnConnected: Boolean = true
)
