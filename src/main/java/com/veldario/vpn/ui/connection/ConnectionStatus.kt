/*
 * Immutable view state for the connect control, holding the reduced state plus optional details
 * such as country, route attempt counters and timestamps. Tone and tap action come from the state,
 * except that Disabled and Error use their disabledReason or errorKind when set and fall back to
 * the state's own values when those are null.
 */
package com.veldario.vpn.ui.connection

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

@Immutable
data class ConnectionStatus(
    val state: ConnectionState,
    val disabledReason: DisabledReason? = null,
    val errorKind: ErrorKind? = null,
    val countryCode: String? = null,
    val countryName: Copy? = null,
    val routeAttempt: Int? = null,
    val routeTotal: Int? = null,
    val connectedAtMillis: Long? = null,
    val verifiedAtMillis: Long? = null,
    val exitCountryName: Copy? = null,
    val reason: String? = null,
) {
    val tone: HxTone
        get() = when (state) {
            ConnectionState.Disabled -> disabledReason?.tone ?: state.tone
            ConnectionState.Error -> errorKind?.tone ?: state.tone
            else -> state.tone
        }

    val tapAction: ConnectTapAction
        get() = when (state) {
            ConnectionState.Disabled -> disabledReason?.tapAction ?: state.tapAction
            ConnectionState.Error -> errorKind?.tapAction ?: state.tapAction
            else -> state.tapAction
        }

    companion object {
        /**
         * Idle is the plain Disconnected status with every detail left null.
         */
        val Idle = ConnectionStatus(ConnectionState.Disconnected)
    }
}
