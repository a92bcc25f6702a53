package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.vpn.VpnConnectionPhase

/**
 * Identity key for the active connection: the connection phase, the active
 * profile and its subscription, the subscriptions list and a switch guard
 * counter. Any change in one of them yields a different key.
 */
internal data class ActiveKey(
    val phase: VpnConnectionPhase,
    val profileId: String?,
    val subscriptionId: String?,
    val subscriptions: List<Subscription>?,
    val switchGuard: Long,
)
