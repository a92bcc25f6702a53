/*
 * Maps a snapshot of connection inputs to one ConnectionStatus for the connect control, first by
 * VPN phase and then, when the tunnel is disconnected or failed, by a chain of checks in priority
 * order. A Failed phase is refined by matching keywords in the service error text to an ErrorKind.
 * Text that matches nothing falls back to the generic Failed state.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.core.vpn.VpnConnectionPhase

object ConnectionStateReducer {
    fun reduce(inputs: ConnectionInputs): ConnectionStatus = when (inputs.phase) {
        VpnConnectionPhase.Disconnecting -> ConnectionStatus(ConnectionState.Disconnecting)
        // A connected tunnel shows Verifying until exitVerified is true, so Connected means the
        // exit has been confirmed.
        VpnConnectionPhase.Connected -> ConnectionStatus(
            if (inputs.exitVerified) {
                ConnectionState.Connected
            } else {
                ConnectionState.Verifying
            },
        )
        // While reconnecting with the kill switch on, the state is reported as blocked rather than
        // reconnecting.
        VpnConnectionPhase.Reconnecting -> ConnectionStatus(
            if (inputs.killSwitchEnabled) {
                ConnectionState.KillSwitchBlocked
            } else {
                ConnectionState.Reconnecting
            },
        )
        // Only Preparing changes the result here; Choosing or null both show Connecting.
        VpnConnectionPhase.Connecting -> ConnectionStatus(
            if (inputs.pending == PendingConnect.Preparing) {
                ConnectionState.Preparing
            } else {
                ConnectionState.Connecting
            },
        )
        VpnConnectionPhase.Disconnected,
        VpnConnectionPhase.Failed,
        -> when (inputs.pending) {
            PendingConnect.Preparing -> ConnectionStatus(ConnectionState.Preparing)
            PendingConnect.Choosing -> ConnectionStatus(ConnectionState.Choosing)
            // The first true check wins. For example, loading with no subscriptions gives
            // Disabled(Loading), not NeedsSubscription, and an offline device hides the service
            // error of a Failed phase.
            null -> when {
                inputs.loading -> disabled(DisabledReason.Loading)
                !inputs.hasSubscriptions -> ConnectionStatus(ConnectionState.NeedsSubscription)
                inputs.accountBlocked -> disabled(DisabledReason.AccountBlocked)
                inputs.selectedExpired -> disabled(DisabledReason.Expired)
                inputs.selectedOutOfData -> disabled(DisabledReason.OutOfData)
                // A supplied nothingStartable reason is used only when there is no usable
                // selection, and it is checked before offline and failure.
                !inputs.hasUsableSelection && inputs.nothingStartable != null ->
                    disabled(inputs.nothingStartable)
                inputs.deviceOffline -> ConnectionStatus(ConnectionState.Error, errorKind = ErrorKind.Offline)
                inputs.phase == VpnConnectionPhase.Failed -> {
                    val kind = classifyServiceError(inputs.serviceError)
                    if (kind != null) {
                        ConnectionStatus(ConnectionState.Error, errorKind = kind)
                    } else {
                        ConnectionStatus(ConnectionState.Failed)
                    }
                }
                // This is reached only when nothingStartable is null, since the non-null case
                // returned earlier.
                !inputs.hasUsableSelection -> disabled(DisabledReason.NoServer)
                else -> ConnectionStatus(ConnectionState.Disconnected)
            }
        }
    }

    private fun disabled(reason: DisabledReason): ConnectionStatus {
        return ConnectionStatus(ConnectionState.Disabled, disabledReason = reason)
    }

    /**
     * Lowercased substrings are tested in a fixed order, so text containing both "permission
     * denied" and "unauthorized" gives PermissionDenied. Null or unmatched text returns null.
     */
    fun classifyServiceError(error: String?): ErrorKind? {
        val e = error?.lowercase() ?: return null
        return when {
            "permission" in e && ("denied" in e || "declined" in e) -> ErrorKind.PermissionDenied
            "always-on" in e || "always on" in e || "lockdown" in e -> ErrorKind.AlwaysOnVpn
            "authentication" in e || "unauthorized" in e || "credential" in e ->
                ErrorKind.SubscriptionRejected
            "engine_unavailable" in e || "engine not reachable" in e -> ErrorKind.EngineMissing
            else -> null
        }
    }
}
