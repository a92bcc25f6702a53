package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.model.ServiceSummary

/** UI state of the renewal handoff screen. [phase] decides which layer renders.
 *  [addedDays] / [addedDataBytes] are the renewal delta, or null when unknown. */
@Immutable
data class RenewHandoffUiState(
    val service: ServiceSummary?,
    val phase: HandoffPhase = HandoffPhase.Ready,
    val addedDays: Long? = null,
    val addedDataBytes: Long? = null,
    val walletEnabled: Boolean = false,
    /** True while a payment is expected to resolve. */
    val waitingForPayment: Boolean = false,
    /** Whether the Website action is shown first. */
    val websiteFirst: Boolean = false
)
