/*
 * Gathers the phase and flags that describe a connection at one moment; only phase is required and
 * every other field has a default.
 */
package com.veldario.vpn.ui.connection

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.vpn.VpnConnectionPhase

/**
 * Compose treats instances as unchanging, so changed inputs come from copy() rather than mutation.
 */
@Immutable
data class ConnectionInputs(
    val phase: VpnConnectionPhase,
    val exitVerified: Boolean = false,
    val killSwitchEnabled: Boolean = false,
    val hasSubscriptions: Boolean = true,
    val hasUsableSelection: Boolean = true,
    val accountBlocked: Boolean = false,
    val selectedExpired: Boolean = false,
    val selectedOutOfData: Boolean = false,
    val nothingStartable: DisabledReason? = null,
    val loading: Boolean = false,
    val pending: PendingConnect? = null,
    val deviceOffline: Boolean = false,
    val serviceError: String? = null,
)
